package tech.ixrador.leafscope

internal object HistoryPolicy {
    /**
     * 300,000 ms, five minutes.
     */
    const val MIN_INTERVAL_MS: Long = 5 * 60 * 1000L
    const val DISCONNECT_MIN_GAP_MS: Long = 60 * 1000L

    fun shouldRecord(
        nowMs: Long,
        lastRecordMs: Long?,
        firstFullPollOfConnection: Boolean,
        isDisconnect: Boolean,
    ): Boolean {
        return if (isDisconnect) {
            // Several disconnect events can fire seconds apart; only accept
            // one more disconnect-tagged record per minute.
            lastRecordMs == null || nowMs - lastRecordMs >= DISCONNECT_MIN_GAP_MS
        } else if (firstFullPollOfConnection) {
            // First full poll is always recorded, whatever the gap since the last record.
            true
        } else {
            // With no previous record, anything is recorded.
            lastRecordMs == null || nowMs - lastRecordMs >= MIN_INTERVAL_MS
        }
    }
}
