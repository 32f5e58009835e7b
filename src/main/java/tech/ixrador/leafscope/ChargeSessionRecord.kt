package tech.ixrador.leafscope

/**
 * Record of a completed charge session and its Lightning cost.
 *
 * [sats] is null when the cost in sats is unknown.
 */
data class ChargeSessionRecord(
    val startMs: Long,
    val endMs: Long,
    val startSoc: Double,
    val endSoc: Double,
    val kwh: Double,
    val costUsd: Double,
    val sats: Long?,
    // True when the session was marked as recovered rather than confirmed.
    val recovered: Boolean = false,
) {
    val durationMs: Long get() = endMs - startMs
    /**
     * ChargeLog.mergePair scales by this and falls back to summing when it is not positive.
     */
    val deltaSoc: Double get() = endSoc - startSoc
}
