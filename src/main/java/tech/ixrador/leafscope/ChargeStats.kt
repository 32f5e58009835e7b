package tech.ixrador.leafscope

import java.util.Locale

object ChargeStats {
    const val WINDOW_MS: Long = 20 * 60_000L        // 20-minute charge slope window
    const val MIN_SPAN_MS: Long = 3 * 60_000L       // minimum OBSERVED span inside the window
    // Any sample-to-sample gap wider than this is treated as "not observed" and
    // is not counted in the observed span.
    const val OBSERVED_GAP_CAP_MS: Long = 3 * 60_000L
    const val TAPER_WINDOW_MS: Long = 5 * 60_000L   // taper: compares the slopes of its two halves
    const val LATEST_SAMPLE_MAX_AGE_MS: Long = 5 * 60_000L
    const val MIN_SAMPLES = 8
    const val FALLBACK_MIN_ELAPSED_MS: Long = 10 * 60_000L
    const val FALLBACK_MIN_KWH = 0.2
    const val TRACKER_MIN_ELAPSED_MS: Long = 2 * 60_000L
    // A measured rate at or below MIN_RATE_KW counts as flat; a slope rate more than
    // CROSS_CHECK_FACTOR away from the tracker average is replaced by that average.
    const val MIN_RATE_KW = 0.05
    const val MIN_RISE_PCT = 0.3
    const val CROSS_CHECK_FACTOR = 3.0
    // Upper bound of the measured taper (completion-time multiplier).
    const val MAX_TAPER = 2.0
    // Taper used when no falling slope can be measured.
    const val FIXED_TAPER = 1.2
    // Past this horizon no ETA is reported.
    const val MAX_ETA_MS: Long = 24 * 60 * 60_000L

    private val MEASURING = Result(null, null, null, null, null)

    data class Result(
        val rateKw: Double?,
        val etaMs: Long?,
        val finishMs: Long?,
        val taperFactor: Double?,   // completion-time multiplier applied to the ETA
        val slopePctPerHour: Double?, // SOC slope in %/h behind the rate
        val veto: String? = null,   // why there is no rate/ETA; null when none
    )

    /** Forwards a veto to the sink only when it differs from the last one
     *  reported, so repeated recomputes don't repeat the same line. */
    class VetoReporter(private val sink: (String) -> Unit) {
        private var last: String? = null

        // Guards `last` when reports arrive from more than one thread.
        @Synchronized
        fun report(veto: String?) {
            // A repeated veto is dropped. A null clears `last`, so the same veto is reported again
            // after a gap.
            if (veto == last) {
                return
            }
            last = veto
            if (veto != null) {
                sink(veto)
            }
        }
    }

    private fun measuring(veto: String, slope: Double? = null) = Result(null, null, null, null, slope, veto)

    /** Sum of the gaps between consecutive SOC samples, counting only gaps of at
     *  most OBSERVED_GAP_CAP_MS. */
    fun observedSpanMs(samples: List<SeriesSample>): Long {
        val soc = samples.filter { it.socPct != null }
        var total = 0L
        for (i in 1 until soc.size) {
            val gap = soc[i].tsMs - soc[i - 1].tsMs
            // Zero or negative gaps, from duplicate or out-of-order timestamps, add nothing. Gaps
            // over the cap count as unobserved.
            if (gap in 1..OBSERVED_GAP_CAP_MS) {
                total += gap
            }
        }
        return total
    }

    fun estimate(
        samples: List<SeriesSample>,
        nowMs: Long,
        ahr: Double?,
        packVolts: Double?,
        trackerKwhAdded: Double?,
        trackerElapsedMs: Long,
    ): Result {
        // Every gate below answers "no" with a veto reason.
        if (ahr == null) return measuring("rate: vetoed by no-capacity (pack Ah not read yet)")
        // Without a given pack voltage, the most recent sample that has one is used. The result
        // can still be null.
        val volts = packVolts ?: samples.lastOrNull { it.packVolts != null }?.packVolts
        // Samples stamped after nowMs are ignored. Every sample kept here has a non-null SOC.
        val live = samples.filter { it.socPct != null && it.tsMs <= nowMs }
        val newest = live.lastOrNull()
            ?: return measuring("rate: vetoed by no-samples (no SOC samples in the session series)")
        if (nowMs - newest.tsMs > LATEST_SAMPLE_MAX_AGE_MS) {
            return measuring("rate: vetoed by recency (newest sample ${(nowMs - newest.tsMs) / 60_000} min old, limit 5 min)")
        }

        // Trailing 20-min window.
        val windowSamples = live.filter { it.tsMs > nowMs - WINDOW_MS }
        val rawEnoughSamples = windowSamples.size >= MIN_SAMPLES
        val span = observedSpanMs(windowSamples)
        // The slope needs both MIN_SAMPLES samples and MIN_SPAN_MS of observed time in the window.
        val enoughSamples = rawEnoughSamples && span >= MIN_SPAN_MS
        // SOC rise from the first to the last sample of the window.
        val observedRise = if (windowSamples.size >= 2)
            // Rise is measured between the first and last samples, not the minimum and maximum, so
            // a dip inside the window doesn't count.
            windowSamples.last().socPct!! - windowSamples.first().socPct!! else null
        val rising = observedRise != null && observedRise >= MIN_RISE_PCT
        val slope = if (enoughSamples)
            LoadProxy.socSlopePctPerHour(samples, nowMs, WINDOW_MS) else null
        val slopeKwRaw = slope?.let { LoadProxy.powerKw(it, ahr, volts) }
        val trackerAcrossCap = trackerElapsedMs >= TRACKER_MIN_ELAPSED_MS &&
            trackerKwhAdded != null && trackerKwhAdded > 0.005
        val trackerAvgKwRaw = if (trackerAcrossCap)
            // kWh per hour of tracker time. 1.5 kWh over 30 min gives 3 kW.
            trackerKwhAdded / (trackerElapsedMs / 3_600_000.0) else null

        // GATE 1 — flat veto: no rise in the window, or a slope rate at or below
        // MIN_RATE_KW.
        val slopeFlat = !rising || (slopeKwRaw != null && slopeKwRaw <= MIN_RATE_KW)
        if (enoughSamples && slopeFlat) {
            // A flat window is believed when it is densely observed, or when the
            // tracker doesn't show energy being added.
            val wallSpan = if (windowSamples.size >= 2)
                windowSamples.last().tsMs - windowSamples.first().tsMs else 0L
            val observedSpan = observedSpanMs(windowSamples)
            // Integer arithmetic gives an 80 % threshold. A 20-min wall span needs 16 min
            // observed, so 15 min observed counts as sparse.
            val sparse = wallSpan <= 0L || observedSpan < 4 * wallSpan / 5
            val trackerSaysGrew = (trackerKwhAdded ?: 0.0) >= FALLBACK_MIN_KWH
            // A flat window that is sparse while the tracker shows growth is not vetoed. It falls
            // through to the tracker fallback, because `measured` is false for it.
            if (!sparse || !trackerSaysGrew) {
                return measuring(
                    "rate: vetoed flat (rise=${"%.1f".format(Locale.US, observedRise ?: 0.0)}% in window, " +
                        "tracker added ${"%.2f".format(Locale.US, trackerKwhAdded ?: 0.0)} kWh, " +
                        "window observed ${observedSpan / 1000}s of ${wallSpan / 1000}s)",
                    slope = slope,
                )
            }
        }

        // GATE 2 — branch selection: the measured slope is used when it shows power
        // flowing and the window rose; otherwise the tracker's session average.
        val measured = slope != null && slopeKwRaw != null && slopeKwRaw > MIN_RATE_KW && rising
        val rate: Double
        val implied: Double?
        if (measured) {
            implied = slope
            // A slope rate more than CROSS_CHECK_FACTOR away from the tracker
            // average is replaced by that average.
            val transient = trackerAvgKwRaw != null && (slopeKwRaw > trackerAvgKwRaw * CROSS_CHECK_FACTOR
                || slopeKwRaw < trackerAvgKwRaw / CROSS_CHECK_FACTOR)
            if (transient) {
                rate = trackerAvgKwRaw
            } else {
                rate = slopeKwRaw
            }
        } else {
            val fallbackJustified = trackerElapsedMs >= FALLBACK_MIN_ELAPSED_MS &&
                trackerKwhAdded != null && trackerKwhAdded >= FALLBACK_MIN_KWH
            val fallbackKw = if (fallbackJustified) {
                trackerKwhAdded / (trackerElapsedMs / 3_600_000.0)
            } else null
            if (fallbackKw == null) {
                // No usable slope and not enough tracker data yet.
                return measuring(
                    "rate: vetoed by fallback (elapsed=${trackerElapsedMs/60_000} min < 10 min or kwh=${"%.2f".format(Locale.US, trackerKwhAdded ?: 0.0)} < 0.2; observed=${observedSpanMs(live)/1000}s, window samples=${windowSamples.size}, window rise=${"%.1f".format(Locale.US, observedRise ?: 0.0)}%)",
                    slope = slope,
                )
            }
            if (fallbackKw <= MIN_RATE_KW) {
                return measuring(
                    "rate: vetoed by fallback (session average ${"%.2f".format(Locale.US, fallbackKw)} kW ≤ $MIN_RATE_KW kW — " +
                        "indistinguishable from done)",
                    slope = slope,
                )
            }
            rate = fallbackKw
            // The fallback rate is turned into an implied %/h slope. 3 kW on a 30 kWh pack gives
            // 10 %/h.
            implied = rate / Estimates.packKwh(ahr, volts) * 100.0
        }
        // Taper: the slope over the latest half of TAPER_WINDOW_MS against the
        // half before it. A falling slope stretches the ETA by up to MAX_TAPER;
        // otherwise FIXED_TAPER applies.
        val half = TAPER_WINDOW_MS / 2
        val slopeOld = LoadProxy.socSlopePctPerHour(samples, nowMs - half, half)
        val slopeNow = LoadProxy.socSlopePctPerHour(samples, nowMs, half)
        // Taper is 2 / (r + 1) with r = slopeNow / slopeOld, which lies between 0 and 1 here, so
        // the result stays between 1 and 2. For example, slopeOld 20 %/h and slopeNow 10 %/h give
        // 2 / 1.5 ≈ 1.33.
        val taper = if (slopeOld != null && slopeNow != null && slopeOld > 0.0 && slopeNow > 0.0 &&
            slopeOld > slopeNow) {
            (2.0 / (slopeNow / slopeOld + 1.0)).coerceIn(1.0, MAX_TAPER)
        } else FIXED_TAPER
        val newestSoc = live.lastOrNull()?.socPct
        return if (newestSoc != null) {
            val remainingKwh = (100.0 - newestSoc).coerceAtLeast(0.0) / 100.0 *
                Estimates.packKwh(ahr, volts)
            // At or above 100 % SOC the remaining energy is zero, so the ETA is 0.
            val etaMs = if (remainingKwh <= 0.0) 0L
            else (remainingKwh / rate * 3_600_000.0 * taper).toLong()
            // No ETA is reported beyond MAX_ETA_MS.
            if (etaMs > MAX_ETA_MS) Result(rate, null, null, taper, implied, null)
            else Result(rate, etaMs, nowMs + etaMs, taper, implied, null)
        } else Result(rate, null, null, taper, implied, null)
    }

    fun rateLabel(rateKw: Double?): String =
        rateKw?.let { "≈ %.1f kW".format(Locale.US, it) } ?: "measuring…"

    fun etaLabel(etaMs: Long): String {
        // Minutes are truncated, so 125.9 min shows as "2 h 5 min".
        val totalMin = (etaMs / 60_000.0).toLong()
        return if (totalMin >= 60) "≈ %d h %d min left".format(Locale.US, totalMin / 60, totalMin % 60)
        else "≈ %d min left".format(Locale.US, totalMin)
    }

    /** Downsample the SOC series for the graph (keep it readable). */
    fun graphPoints(samples: List<SeriesSample>, maxPoints: Int): List<Pair<Long, Double>> {
        val pts = samples.mapNotNull { s -> s.socPct?.let { s.tsMs to it } }
        if (pts.size <= maxPoints) return pts
        // With 1000 points and maxPoints 300, step is 4, keeping 250 points plus possibly the
        // last.
        val step = Math.ceil(pts.size.toDouble() / maxPoints).toInt().coerceAtLeast(1)
        val out = ArrayList<Pair<Long, Double>>()
        var i = 0
        while (i < pts.size) { out.add(pts[i]); i += step }
        // The newest point is always kept, so the output can hold one more than maxPoints.
        if (out.last() != pts.last()) out.add(pts.last())
        return out
    }
}
