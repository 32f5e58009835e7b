/*
 * Backoff schedule for reconnect attempts: 5 s, 15 s, 30 s, then 60 s each time. Once 15 minutes
 * of active time have passed, nextDelayOrNull returns null to signal giving up.
 */
package tech.ixrador.leafscope

object ReconnectPolicy {
    const val GIVE_UP_MS = 15 * 60_000L

    fun delayBeforeAttemptMs(attempt: Int): Long = when {
        // Zero or negative attempt numbers also get the 5 s delay.
        attempt <= 1 -> 5_000L
        attempt == 2 -> 15_000L
        attempt == 3 -> 30_000L
        else -> 60_000L
    }

    fun shouldGiveUp(activeElapsedMs: Long): Boolean = activeElapsedMs >= GIVE_UP_MS

    fun nextDelayOrNull(attempt: Int, activeElapsedMs: Long): Long? =
        if (shouldGiveUp(activeElapsedMs)) null else delayBeforeAttemptMs(attempt)
}
