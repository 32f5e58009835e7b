package tech.ixrador.leafscope

object Presentation {

    const val CRITICAL_SOC_PCT = 15.0
    const val LOW_SOC_PCT = 30.0

    enum class SocBand { UNKNOWN, CRITICAL, LOW, NORMAL }

    /**
     * Colour band for the State of Charge: CRITICAL below 15%, LOW below 30%,
     * UNKNOWN when there is no SoC reading, NORMAL otherwise.
     */
    fun socBand(socPct: Double?): SocBand = when {
        // Both bounds are exclusive: 15.0 is LOW and 30.0 is NORMAL.
        socPct == null -> SocBand.UNKNOWN
        socPct < CRITICAL_SOC_PCT -> SocBand.CRITICAL
        socPct < LOW_SOC_PCT -> SocBand.LOW
        else -> SocBand.NORMAL
    }
}
