package tech.ixrador.leafscope

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Charge-session tracker.
 *
 * It builds ChargeSessionRecords out of a sequence of [observe] calls (one per captured poll):
 *  - WATCH: any SOC increase above the previous reading (RISE_EPS_PCT absorbs BMS dither).
 *  - CONFIRM: cumulative rise >= CONFIRM_RISE_PCT, or a >= TRICKLE_RISE_PCT rise sustained for
 *    TRICKLE_SPAN_MS (so a very low current still counts once it's obviously charging).
 *  - FINISH: SOC flat for PLATEAU_POLLS consecutive polls, or the watch is finalized when the link
 *    goes stale. The session's SOC span is wall-clock bracketed (start = first SOC, end = max SOC).
 *
 * The tracker can suspend/resume across a transient link loss. [onDisconnect] finalizes nothing —
 * it records `suspendMs` and sets `suspended`. When polls resume, [observe] acts on the first new
 * poll: a confirmed session resumes if the poll is within [SUSPEND_GRACE_MS] of `suspendMs`, SOC is
 * continuous (>= peakSoc - RESUME_SOC_TOLERANCE_PCT) and the car didn't drive
 * (>= startSoc - BASELINE_RESET_DROP_PCT); otherwise it is finalized at its last known data and a
 * new watch starts.
 */
class ChargeTracker {

    companion object {
        const val RISE_EPS_PCT = 0.05
        const val CONFIRM_RISE_PCT = 1.0
        const val TRICKLE_RISE_PCT = 0.4
        const val TRICKLE_SPAN_MS = 600_000L          // 10 min of gradual climb
        const val PLATEAU_POLLS = 3
        const val WATCH_DRIVE_AWAY_DROP_PCT = 2.0
        const val STALE_MS = 30L * 60L * 1000L
        const val WATCH_STALE_MS = 6L * 60L * 60L * 1000L
        const val BASELINE_RESET_DROP_PCT = 5.0
        const val MIN_RECORD_MS = 60L * 1000L
        const val MIN_RECORD_RISE_PCT = 1.0
        // suspend/resume across a transient link loss:
        const val SUSPEND_GRACE_MS = 45L * 60L * 1000L   // reconnect window before a suspended session is finalized
        const val RESUME_SOC_TOLERANCE_PCT = 0.3        // first poll after a gap must be >= peakSoc - this

        // Percentage label with one decimal, independent of the default locale.
        private fun fmtPct(v: Double): String = String.format(Locale.US, "%.1f", v)

        // ── state (de)serialization so a session survives process death / service restart ──────
        fun restore(raw: String?): ChargeTracker {
            val t = ChargeTracker()
            if (raw.isNullOrBlank()) return t
            val f = raw.split("|")
            // 12 fields = the older schema; 14 = + suspended/suspendMs
            if (f.size < 12 || f[0] != "LS2TRK") return t
            t.watching = f[1] == "1"; t.confirmed = f[2] == "1"
            t.startMs = f[3].toLongOrNull() ?: 0L; t.startSoc = f[4].toDoubleOrNull() ?: 0.0
            t.lastMs = f[5].toLongOrNull() ?: 0L; t.lastSoc = f[6].toDoubleOrNull() ?: 0.0
            t.peakMs = f[7].toLongOrNull() ?: 0L; t.peakSoc = f[8].toDoubleOrNull() ?: 0.0
            // serialize writes an empty field for a null value, which maps back to null here.
            t.lastAhr = f[9].let { s -> if (s.isEmpty()) null else s.toDoubleOrNull() }
            t.lastPackVolts = f[10].let { s -> if (s.isEmpty()) null else s.toDoubleOrNull() }
            t.plateauPolls = f[11].toIntOrNull() ?: 0
            // Older 12-field strings leave the tracker unsuspended.
            if (f.size >= 14) {
                t.suspended = f[12] == "1"; t.suspendMs = f[13].toLongOrNull() ?: 0L
            }
            // An unconfirmed watch that survived the restart is announced as restored.
            if (t.watching && !t.confirmed) t.pendingNotes.add("charge watch: restored (baseline ${fmtPct(t.startSoc)}%)")
            return t
        }
    }

    // state
    var watching = false; private set
    var confirmed = false; private set   // a real charge has been seen, so the watch is not discardable
    var startMs = 0L; private set
    var startSoc = 0.0; private set
    var lastMs = 0L; private set
    var lastSoc = 0.0; private set
    var peakMs = 0L; private set
    var peakSoc = 0.0; private set
    private var lastAhr: Double? = null
    private var lastPackVolts: Double? = null
    private var plateauPolls = 0
    // true while the watch is paused on a link loss, awaiting a verdict on the first new poll
    var suspended = false; private set
    var suspendMs = 0L; private set   // when the link dropped (epoch ms); 0 when not suspended
    // Service-level messages ("charge session: confirmed (rule: ...)"), drained via [drainNotes].
    private val pendingNotes = mutableListOf<String>()
    /** Returns and clears the pending service notes. */
    fun drainNotes(): List<String> = if (pendingNotes.isEmpty()) emptyList() else pendingNotes.toList().also { pendingNotes.clear() }

    /**
     * False while suspended, whereas sessionKwhForDisplay still reports a suspended confirmed
     * session.
     */
    val isCharging: Boolean get() = watching && confirmed && !suspended

    /** Energy added so far (kWh) — peak minus baseline at the latest capacity. Null if not charging or no ahr yet. */
    fun sessionKwhSoFar(): Double? {
        if (!isCharging) return null
        return addedKwh()
    }

    /**
     * The live added-kWh while a confirmed watch is in progress (also while suspended).
     * null while watching unconfirmed, when no capacity datum exists yet, and when not watching.
     */
    fun sessionKwhForDisplay(): Double? {
        if (!watching || !confirmed) return null
        return addedKwh()
    }

    /** Elapsed milliseconds since the watch started. */
    fun elapsedMs(nowMs: Long): Long = if (watching) (nowMs - startMs).coerceAtLeast(0) else 0

    /** Added kWh (peak minus start) from the latest capacity Ah, or null with no ahr. */
    private fun addedKwh(): Double? {
        val ahr = lastAhr ?: return null
        val add = peakSoc - startSoc
        // A session whose peak never rose above the baseline reports zero rather than null.
        if (add <= 0) return 0.0
        return Estimates.sessionKwh(add, ahr, lastPackVolts)
    }

    /** SERIALIZE watch state to one pipe line for process-death survival. */
    fun serialize(): String = listOf(
        "LS2TRK", if (watching) "1" else "0", if (confirmed) "1" else "0",
        startMs.toString(), startSoc.toString(), lastMs.toString(), lastSoc.toString(),
        peakMs.toString(), peakSoc.toString(), lastAhr?.toString() ?: "", lastPackVolts?.toString() ?: "",
        plateauPolls.toString(), if (suspended) "1" else "0", suspendMs.toString(),
    ).joinToString("|")

    private fun startWatch(nowMs: Long, soc: Double, ahr: Double?, packVolts: Double?) {
        watching = true; confirmed = false; suspended = false; suspendMs = 0L
        startMs = nowMs; startSoc = soc; lastMs = nowMs; lastSoc = soc; peakMs = nowMs; peakSoc = soc
        lastAhr = ahr; lastPackVolts = packVolts; plateauPolls = 0
        pendingNotes.add("charge watch: started at ${fmtPct(soc)}%")
    }
    private fun stopWatch() { watching = false; confirmed = false; suspended = false; suspendMs = 0L; plateauPolls = 0 }

    /** End-of-session record at max(lastMs,peakMs)/peakSoc, or null if unconfirmed or under the gates. */
    private fun finishAtLastKnown(pricePerKwh: Double, btcUsd: Double): ChargeSessionRecord? =
        if (confirmed) finish(maxOf(lastMs, peakMs), peakSoc, pricePerKwh, btcUsd) else null

    /** Closes out any confirmed session at its last-known data and stops the watch. */
    private fun finalizeNow(pricePerKwh: Double, btcUsd: Double): List<ChargeSessionRecord> {
        val rec = finishAtLastKnown(pricePerKwh, btcUsd)
        stopWatch()
        return listOfNotNull(rec)
    }

    /** Builds the record iff delta >= 1% AND wall-clock span >= 60 s. */
    private fun finish(endMs: Long, endSoc: Double, pricePerKwh: Double, btcUsd: Double): ChargeSessionRecord? {
        // Without any capacity reading no record can be built, even for a confirmed session.
        val ahr = lastAhr ?: return null
        val delta = endSoc - startSoc
        if (delta < MIN_RECORD_RISE_PCT) return null
        if (endMs - startMs < MIN_RECORD_MS) return null
        val kwh = Estimates.sessionKwh(delta, ahr, lastPackVolts)
        val cost = kwh * pricePerKwh
        // E.g. cost 3.0 at btcUsd 60000 gives 5000 sats; no sats value when the price is zero or
        // negative.
        val sats = if (btcUsd > 0) ((cost / btcUsd) * 1e8).roundToLong() else null
        return ChargeSessionRecord(startMs, endMs, startSoc, endSoc, kwh, cost, sats)
    }

    /**
     * Feed one poll. Returns any charge sessions that FINALIZED on this poll (wall-clock SOC span,
     * iff delta >= 1% and duration >= 1 min). Price/BTC are passed in for costing.
     */
    fun observe(nowMs: Long, socPct: Double, ahr: Double?, packVolts: Double?,
                pricePerKwh: Double, btcUsd: Double): List<ChargeSessionRecord> {
        // The first poll only sets the baseline; nothing can finalize yet.
        if (!watching) { startWatch(nowMs, socPct, ahr, packVolts); return emptyList() }

        // Resume-vs-finalize verdict on the first new poll after a disconnect of a confirmed session.
        if (suspended && confirmed) {
            return resumeOrFinalize(nowMs, socPct, ahr, packVolts, pricePerKwh, btcUsd)
        }

        if (suspended) {
            // Unconfirmed suspend: drove away or stale since the watch start → reset + restart; else resume.
            val reason = when {
                socPct < startSoc - WATCH_DRIVE_AWAY_DROP_PCT -> "drove away"
                nowMs - startMs > WATCH_STALE_MS -> "stale"
                else -> null
            }
            if (reason != null) {
                pendingNotes.add("charge watch: reset ($reason)")
                startWatch(nowMs, socPct, ahr, packVolts)
                return emptyList()
            }
            // The drive-away and stale checks below repeat the ones just passed, so they cannot
            // fire on this poll.
            suspended = false; suspendMs = 0L
            pendingNotes.add("charge watch: restored (baseline ${fmtPct(startSoc)}%)")
            // fall through: the unconfirmed logic below treats the suspend gap like a poll gap
        }

        // Unconfirmed watch: SOC dropped below the baseline (driving), or the watch went stale.
        if (!confirmed) {
            // Unconfirmed watches reset on a 2-point drop, tighter than the 5-point
            // BASELINE_RESET_DROP_PCT used once confirmed.
            if (socPct < startSoc - WATCH_DRIVE_AWAY_DROP_PCT) {
                pendingNotes.add("charge watch: reset (drove away)")
                startWatch(nowMs, socPct, ahr, packVolts)
                return emptyList()
            }
            // Measured from the watch start, not the last poll, so a slow unconfirmed watch resets
            // after six hours regardless of activity.
            if (nowMs - startMs > WATCH_STALE_MS) {
                pendingNotes.add("charge watch: reset (stale)")
                startWatch(nowMs, socPct, ahr, packVolts)
                return emptyList()
            }
        }
        // A drop of more than BASELINE_RESET_DROP_PCT below the baseline restarts the watch from
        // this poll even when confirmed, and this path returns no record.
        if (socPct < startSoc - BASELINE_RESET_DROP_PCT) { startWatch(nowMs, socPct, ahr, packVolts); return emptyList() }
        // A poll without capacity or voltage keeps the previous values instead of clearing them.
        if (ahr != null) lastAhr = ahr
        if (packVolts != null) lastPackVolts = packVolts

        // Compared with the previous poll, not the peak; e.g. 50.00 then 50.04 is not a rise, so
        // it counts as a flat poll.
        val rose = socPct > lastSoc + RISE_EPS_PCT
        // The peak is tracked even before confirmation, so a later finish covers the whole climb.
        if (socPct > peakSoc) { peakSoc = socPct; peakMs = nowMs }

        if (!confirmed) {
            val rise = socPct - startSoc
            when {
                rise >= CONFIRM_RISE_PCT -> { confirmed = true; pendingNotes.add("charge session: confirmed (rule: cumulative rise)") }
                // E.g. baseline 60.0 and 60.4 reached at least 10 min after the watch started
                // confirms it.
                rise >= TRICKLE_RISE_PCT && (nowMs - startMs) >= TRICKLE_SPAN_MS -> { confirmed = true; pendingNotes.add("charge session: confirmed (rule: trickle)") }
            }
        }

        // Plateau-finish: only once confirmed — consecutive flat polls.
        if (confirmed) {
            // Counts consecutive polls without a rise; any rise resets it, so three flat polls in
            // a row end the session.
            plateauPolls = if (!rose) plateauPolls + 1 else 0
            if (plateauPolls >= PLATEAU_POLLS) {
                val out = mutableListOf<ChargeSessionRecord>()
                // Ends at peakMs rather than nowMs, so the flat tail polls don't lengthen the
                // session.
                finish(peakMs, peakSoc, pricePerKwh, btcUsd)?.let { out.add(it) }
                startWatch(nowMs, socPct, ahr, packVolts)   // fresh watch from this poll
                return out
            }
        }
        // Only reached when no reset or finish happened; the next rise check compares against this
        // poll.
        lastSoc = socPct; lastMs = nowMs
        return emptyList()
    }

    // ── suspend / resume across a transient link loss ──────────────────────────────────────────

    /**
     * Called when the sampling link drops. Never finalizes here — just marks the watch suspended
     * with now as suspendMs (confirmed or not); the verdict comes on the next poll or via
     * [finalizeIfStale]. Always returns empty.
     */
    fun onDisconnect(nowMs: Long, pricePerKwh: Double, btcUsd: Double): List<ChargeSessionRecord> {
        if (!watching) return emptyList()
        if (suspended) return emptyList()   // already suspended — keep the ORIGINAL suspend time
        suspended = true
        suspendMs = nowMs
        // The 45 min in this text mirrors SUSPEND_GRACE_MS.
        if (confirmed) pendingNotes.add("charge session suspended (link lost) at ${peakSoc}% — resumes if the link returns within 45 min")
        else pendingNotes.add("charge watch: suspended")
        return emptyList()
    }

    /**
     * Decide the verdict for the FIRST new poll after a disconnect. RESUME iff ALL hold:
     *   - SOC-continuity: socPct >= peakSoc - RESUME_SOC_TOLERANCE_PCT
     *   - the car didn't drive during the gap: socPct >= startSoc - BASELINE_RESET_DROP_PCT
     *   - the gap is within the reconnect grace window: nowMs - suspendMs <= SUSPEND_GRACE_MS
     * RESUME → advance the peak/last-SOC span on this new poll and emit nothing (addedKwh() stays
     * valid). FINALIZE → finalize the suspended session at its last-known data, then a fresh watch
     * starts AT THIS POLL (so no point is lost).
     */
    private fun resumeOrFinalize(nowMs: Long, socPct: Double, ahr: Double?, packVolts: Double?,
                                 pricePerKwh: Double, btcUsd: Double): List<ChargeSessionRecord> {
        val gapMs = nowMs - suspendMs
        // Both conditions are required; the baseline check catches driving, the peak check catches
        // an SOC jump down after the gap.
        val continuous = socPct >= startSoc - BASELINE_RESET_DROP_PCT &&
                         socPct >= peakSoc - RESUME_SOC_TOLERANCE_PCT
        val graceOk = gapMs <= SUSPEND_GRACE_MS

        // Resume: clear the suspend and fold this poll into the session.
        if (graceOk && continuous) {
            suspended = false
            suspendMs = 0L
            plateauPolls = 0
            if (ahr != null) lastAhr = ahr
            if (packVolts != null) lastPackVolts = packVolts
            if (socPct > peakSoc) { peakSoc = socPct; peakMs = nowMs }
            lastSoc = socPct
            lastMs = nowMs
            // Rounds to the nearest minute: 89,999 ms gives 1, 90,000 ms gives 2.
            pendingNotes.add("charge session resumed after link loss, gap ${(gapMs + 30_000L) / 60_000L} min")
            return emptyList()
        }

        // Finalize the suspended session at its last-known data, then start a fresh watch at this poll.
        val reason = when {
            // Grace is checked first, so an expired gap is reported as such even if SOC also
            // dropped.
            !graceOk -> "reconnect grace expired"
            socPct < startSoc - BASELINE_RESET_DROP_PCT -> "car drove during the gap"
            else -> "SOC not continuous with the suspended session"
        }
        pendingNotes.add("suspended charge session finalized ($reason); new watch started")
        // Must run before startWatch, which overwrites startSoc, peakSoc and the timestamps that
        // the record is built from.
        val out = finalizeNow(pricePerKwh, btcUsd)
        startWatch(nowMs, socPct, ahr, packVolts)
        return out
    }

    // ── idle finalization ──────────────────────────────────────────────────────────────────────

    /**
     * Closes a watch that polls have stopped advancing. A confirmed watch finalizes once
     * nowMs - lastMs >= STALE_MS; a confirmed suspend finalizes once nowMs - suspendMs >
     * SUSPEND_GRACE_MS (reconnect grace expired). An unconfirmed watch older than WATCH_STALE_MS
     * (nowMs - startMs) is stopped without a record.
     */
    fun finalizeIfStale(nowMs: Long, pricePerKwh: Double, btcUsd: Double): List<ChargeSessionRecord> {
        if (!watching) return emptyList()
        // An unconfirmed watch never produces a record, stale or not.
        if (!confirmed) {
            if (nowMs - startMs > WATCH_STALE_MS) {
                pendingNotes.add("charge watch: reset (stale)")
                stopWatch()
            }
            return emptyList()
        }
        if (suspended) {
            // Uses the same inclusive boundary as graceOk in resumeOrFinalize, so both paths agree
            // at exactly SUSPEND_GRACE_MS.
            if (nowMs - suspendMs <= SUSPEND_GRACE_MS) return emptyList()
            pendingNotes.add("suspended charge session finalized (reconnect grace expired)")
        } else {
            // A confirmed, connected session finalizes once no poll has arrived for STALE_MS or
            // longer.
            if (nowMs - lastMs < STALE_MS) return emptyList()
        }
        return finalizeNow(pricePerKwh, btcUsd)
    }
}
