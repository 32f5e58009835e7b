/*
 * Tracks a link's health through three phases with debouncing and a grace period. onConnected
 * moves it to UP. While UP, poll cycles with no data count failures, and the link drops to
 * SOFT_DOWN after three such cycles with at least 20 s since the last data. onTick escalates
 * SOFT_DOWN to ASLEEP once 120 s pass with no reconnect in progress. Each method returns an Event
 * only on a reportable transition, otherwise null.
 */
package tech.ixrador.leafscope

class LinkHysteresis {

    enum class Phase { UP, SOFT_DOWN, ASLEEP }

    enum class Event {
        DOWN_DEBOUNCED,
        ESCALATED_TO_ASLEEP,
        RECOVERED_INSIDE_GRACE,
    }

    val phase: Phase get() = _phase
    val consecutiveFailedCycles: Int get() = failedCycles
    val downSinceMs: Long get() = _downSinceMs

    /**
     * Starts ASLEEP, so failed polls are ignored until the first onConnected.
     */
    @Volatile private var _phase: Phase = Phase.ASLEEP
    @Volatile private var _downSinceMs: Long = 0L
    private var failedCycles: Int = 0
    // Far in the past, so the silence window counts as elapsed before any success is seen.
    private var lastSuccessMs: Long = Long.MIN_VALUE / 2

    fun onConnected(nowMs: Long): Event? {
        val was: Phase = _phase
        _phase = Phase.UP
        failedCycles = 0
        lastSuccessMs = nowMs
        _downSinceMs = 0L
        return if (was == Phase.SOFT_DOWN) Event.RECOVERED_INSIDE_GRACE else null
    }

    fun onPollCycle(nowMs: Long, anyData: Boolean): Event? {
        if (anyData) {
            failedCycles = 0
            lastSuccessMs = nowMs
            return null
        }
        // Data still refreshes lastSuccessMs in any phase, but failures are only counted while UP.
        if (_phase != Phase.UP) return null
        failedCycles++
        if (failedCycles >= FAILED_CYCLES_TO_DECLARE &&
            nowMs - lastSuccessMs >= MIN_SILENCE_MS
        ) {
            _phase = Phase.SOFT_DOWN
            _downSinceMs = nowMs
            return Event.DOWN_DEBOUNCED
        }
        return null
    }

    fun onTick(nowMs: Long, reconnectActive: Boolean): Event? {
        if (_phase != Phase.SOFT_DOWN) return null
        if (reconnectActive) return null
        // Grace is measured from the moment SOFT_DOWN was declared, not from the last data.
        if (nowMs - _downSinceMs < SOFT_GRACE_MS) return null
        _phase = Phase.ASLEEP
        return Event.ESCALATED_TO_ASLEEP
    }

    /**
     * lastSuccessMs is kept, so after a reconnect the silence window still counts from the last
     * real data.
     */
    fun onUserDisconnect() {
        _phase = Phase.ASLEEP
        failedCycles = 0
        _downSinceMs = 0L
    }

    companion object {
        const val FAILED_CYCLES_TO_DECLARE = 3
        const val MIN_SILENCE_MS = 20_000L
        const val SOFT_GRACE_MS = 120_000L
    }
}
