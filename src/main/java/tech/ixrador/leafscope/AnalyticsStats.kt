package tech.ixrador.leafscope

/** Aggregated analytics figures. */
data class AnalyticsStats(
    /** All logged samples. */
    val sampleCount: Int = 0,
    /** Driving samples among [sampleCount]. */
    val driveSampleCount: Int = 0,
    /** Load samples among [sampleCount]. */
    val loadSampleCount: Int = 0,

    /** Median spread at rest, mV. */
    val restSpreadMedianMv: Int? = null,
    /** Max spread under load, mV. */
    val loadSpreadMaxMv: Int? = null,
    /** 95th percentile spread under load, mV. */
    val loadSpreadP95Mv: Int? = null,
    /** Worst pair under load; null if unknown. */
    val worstPairLoad: Int? = null,
    /** Deviation of the worst pair, mV. */
    val worstPairDeviationMv: Double? = null,

    /** Deviations from the latest drive, mV. */
    val latestDriveDeviationsMv: List<Double?> = emptyList(),
    /** End time of the latest drive, ms. */
    val latestDriveEndMs: Long? = null,

    /** Current SOH, %. */
    val sohNowPct: Double? = null,
    /** Older SOH, %, for comparison. */
    val sohOlderPct: Double? = null,
    /** Age of [sohOlderPct] in days; null if unknown. */
    val sohOlderDays: Int? = null,
    /** Lowest 12V auxiliary battery voltage while parked. */
    val aux12vMinParkedV: Double? = null,
    /** Lowest insulation resistance, kΩ. */
    val insulationMinKohm: Int? = null,
    /** Largest temperature spread, °C. */
    val tempSpreadMaxC: Double? = null,
)
