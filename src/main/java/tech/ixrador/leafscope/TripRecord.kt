package tech.ixrador.leafscope

data class TripRecord(
    val startMs: Long,
    val endMs: Long,
    val startSoc: Double,
    val endSoc: Double,
    // estimated pack energy used over the trip (kWh)
    val energyKwh: Double,
    // haversine from the GPS fixes, null without usable fixes
    val distanceMi: Double?,
    val route: List<Pair<Double, Double>>,
    // Diagnostic load-signature summary over the run (null if no cell data)
    val maxLoadSpreadMv: Int?,
    val minPairAtMaxLoad: Int?,
    val maxSpreadMv: Int?,
    val sampleCount: Int,
) {
    val durationMs: Long get() = endMs - startMs
    /**
     * Negative when the end SOC is above the start SOC.
     */
    val socUsed: Double get() = startSoc - endSoc
    val hasRoute: Boolean get() = distanceMi != null && route.size >= 2
    /**
     * Null when distance or energy is 0.05 or less, so a near-zero divisor gives no reading; 12 mi
     * over 3 kWh gives 4.0.
     */
    val efficiencyMiPerKwh: Double?
        get() = distanceMi?.takeIf { it > 0.05 && energyKwh > 0.05 }?.let { it / energyKwh }
}
