package tech.ixrador.leafscope

/**
 * One snapshot of pack health kept in the on-device history.
 *
 * Every field except [timestampMs] and [source] is nullable, so records
 * with gaps are kept as they are rather than filled with invented values.
 */
data class HistoryRecord(
    val timestampMs: Long,
    val source: String,          // SOURCE_LIVE or SOURCE_IMPORTED
    val socPct: Double? = null,
    val sohLbcPct: Double? = null,
    val sohCalcPct: Double? = null,
    val ahr: Double? = null,
    val hxPct: Double? = null,
    val packVolts: Double? = null,
    val cellSpreadMv: Int? = null,
    val cellMinPair: Int? = null,
    val cellMinMv: Int? = null,
    val cellAvgMv: Double? = null,
    val cellMaxMv: Int? = null,
    val avgTempC: Double? = null,
    val aux12vV: Double? = null,
    val insulationKohm: Int? = null,
) {
    /**
     * Prefers the LBC-reported health and falls back to the calculated one; null only when both
     * are missing.
     */
    val sohPct: Double? get() = sohLbcPct ?: sohCalcPct

    companion object {
        const val SOURCE_LIVE = "live"
        const val SOURCE_IMPORTED = "imported"

        /**
         * Pair numbers are one-based, so cell index 0 becomes pair 1. Averages stay null rather
         * than zero when no cell or temperature reading exists, and 12-volt millivolts become
         * volts, e.g. 12600 becomes 12.6.
         */
        fun fromSnapshot(s: CarSnapshot, source: String = SOURCE_LIVE) = HistoryRecord(
            timestampMs = s.timestampMs,
            source = source,
            socPct = s.socPct,
            sohLbcPct = s.sohLbcPct,
            sohCalcPct = s.sohCalcPct,
            ahr = s.ahr,
            hxPct = s.hxPct,
            packVolts = s.packVolts,
            cellSpreadMv = s.cellSpreadMv,
            cellMinPair = s.cellMinIndex?.plus(1),
            cellMinMv = s.cellMinMv,
            cellAvgMv = s.cellsMv.filterNotNull().takeIf { it.isNotEmpty() }?.average(),
            cellMaxMv = s.cellMaxMv,
            avgTempC = s.tempsC.filterNotNull().takeIf { it.isNotEmpty() }?.average(),
            aux12vV = s.aux12vMv?.let { it / 1000.0 },
            insulationKohm = s.insulationKohm,
        )
    }
}
