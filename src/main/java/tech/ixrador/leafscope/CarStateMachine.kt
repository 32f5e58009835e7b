package tech.ixrador.leafscope

/**
 * Driving detection, fused from weak signals:
 * driving evidence = speed above a threshold, OR sustained SOC decline.
 * The charging flag always takes precedence.
 */
class CarStateMachine {

    data class Obs(
        val tsMs: Long,
        val socPct: Double?,
        val charging: Boolean,
        val speedMps: Double?,   // null = no speed available
    )

    var state: CarState = CarState.UNKNOWN
        private set

    private val socWindow = ArrayDeque<Pair<Long, Double>>()
    private var lastEvidenceMs = -1L
    private var evidenceStreak = 0
    private var lastObsMs = -1L

    /**
     * Feed one observation; returns the resulting state.
     *   enter DRIVING: drive evidence (speed ≥ 1.4 m/s, OR SOC slope ≤ -0.25 %/min over up to 3 min) for 2 obs
     *   stay DRIVING : evidence within the last 90 s
     *   any CHARGING : charging flag wins
     *   else PARKED
     */
    fun feed(o: Obs): CarState {
        lastObsMs = o.tsMs
        o.socPct?.let {
            socWindow.addLast(o.tsMs to it)
            // Always keeps at least two samples, even older than 3 min, so a slope survives gaps
            // between readings.
            while (socWindow.size > 2 && o.tsMs - socWindow.first().first > SOC_WINDOW_MS) socWindow.removeFirst()
        }
        val evidence = hasDriveEvidence(o)
        // Any observation without evidence resets the streak, so entering DRIVING needs two
        // consecutive evidence observations.
        if (evidence) { evidenceStreak++; lastEvidenceMs = o.tsMs } else evidenceStreak = 0

        state = when {
            o.charging -> CarState.CHARGING
            // Holds DRIVING for 90 s after the last evidence; e.g. last evidence at 100 s keeps
            // DRIVING at 185 s, PARKED at 195 s.
            state == CarState.DRIVING && o.tsMs - lastEvidenceMs <= DRIVE_EXIT_MS -> CarState.DRIVING
            evidenceStreak >= DRIVE_ENTER_OBS -> CarState.DRIVING
            else -> CarState.PARKED
        }
        return state
    }

    /** % SOC per minute over the recent window (null if fewer than two samples or under 15 s of span). */
    fun socSlopePctPerMin(): Double? {
        if (socWindow.size < 2) return null
        val (t0, s0) = socWindow.first()
        val (t1, s1) = socWindow.last()
        val dtMin = (t1 - t0) / 60_000.0
        // Under 15 s of span, one SOC step would give an extreme slope.
        if (dtMin < 0.25) return null
        return (s1 - s0) / dtMin
    }

    private fun hasDriveEvidence(o: Obs): Boolean {
        if (o.speedMps != null && o.speedMps >= DRIVE_SPEED_MPS) return true
        val slope = socSlopePctPerMin()
        // E.g. 50.0 % to 49.5 % over 2 min is -0.25 %/min, which counts as evidence.
        return slope != null && slope <= DRIVE_SOC_RATE_PCT_PER_MIN
    }

    companion object {
        const val DRIVE_SPEED_MPS = 1.4
        const val DRIVE_ENTER_OBS = 2
        const val DRIVE_EXIT_MS = 90_000L
        const val SOC_WINDOW_MS = 3 * 60_000L
        const val DRIVE_SOC_RATE_PCT_PER_MIN = -0.25
    }
}
