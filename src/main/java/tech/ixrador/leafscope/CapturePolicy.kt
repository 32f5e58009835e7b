/*
 * Picks which diagnostic groups to poll now, from the car state and when each group was last
 * attempted. While driving or charging, group 0x02 is due every 1.2 s, groups 0x01, 0x04 and 0x61
 * every 10 s, and the rest every 60 s. Any other state polls every group at most once per 60 s.
 */
package tech.ixrador.leafscope

object CapturePolicy {
    const val RAW_GROUP_MS = 60_000L
    const val FAST_SUMMARY_MS = 10_000L
    const val FAST_CELL_MS = 1_200L
    const val PARKED_MS = 60_000L

    val ALL_GROUPS = listOf(0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x61, 0x84)

    /**
     * Returns due groups in ALL_GROUPS order; nowMs and every lastAttemptMs value must come from
     * the same clock.
     */
    fun dueGroups(
        state: CarState,
        lastAttemptMs: Map<Int, Long>,
        nowMs: Long,
    ): List<Int> {
        return when (state) {
            CarState.DRIVING,
            CarState.CHARGING,
            -> ALL_GROUPS.filter { group ->
                val interval = when (group) {
                    0x02 -> FAST_CELL_MS
                    0x01,
                    0x04,
                    0x61,
                    -> FAST_SUMMARY_MS
                    else -> RAW_GROUP_MS
                }
                // A never-attempted group counts as long overdue without overflowing the subtraction.
                nowMs - (lastAttemptMs[group] ?: (Long.MIN_VALUE / 2)) >= interval
            }
            else -> ALL_GROUPS.filter { group ->
                nowMs - (lastAttemptMs[group] ?: (Long.MIN_VALUE / 2)) >= PARKED_MS
            }
        }
    }
}
