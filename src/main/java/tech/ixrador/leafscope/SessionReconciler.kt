package tech.ixrador.leafscope

import kotlin.math.roundToLong

/**
 * Pure detector that back-fills [ChargeSessionRecord]s for charge episodes found in
 * the sampled [SeriesSample] series. It reconciles the series against the EXISTING
 * session list, never creating a session that overlaps an already-logged one by
 * more than half.
 *
 * Detection is a peak-then-valley pass over the sampled SOC:
 *  - a time gap >[GAP_MS] with a SOC fall of more than [DIP_TOLERANCE_PCT] between
 *    the two samples closes the current episode and starts a new one;
 *  - otherwise a charge runs from a SOC valley up to the following SOC peak.
 * An episode is kept only if it rose at least [MIN_RISE_PCT] AND lasted at
 * least [MIN_DURATION_MS].
 */
object SessionReconciler {
    const val GAP_MS = 180_000L
    const val MIN_RISE_PCT = 1.5
    const val MIN_DURATION_MS = 300_000L
    const val DIP_TOLERANCE_PCT = 0.3

    /** One candidate charge episode detected from a sampled SOC series. */
    data class Episode(
        val startMs: Long,
        val endMs: Long,
        val startSoc: Double,
        val endSoc: Double,
    )

    /** Detect candidate charge episodes in [samples] (SOC-bearing points only). */
    fun episodes(samples: List<SeriesSample>): List<Episode> {
        /**
         * Filtering makes the later non-null assertions hold; sorting accepts unordered input.
         */
        val pts = samples.filter { it.socPct != null }.sortedBy { it.tsMs }
        if (pts.size < 2) return emptyList()
        val out = mutableListOf<Episode>()
        var base = pts[0]   // running local SOC minimum (episode start until closed)
        var peak = pts[0]   // running local SOC maximum (episode end until closed)
        var prev = pts[0]
        for (cur in pts.drop(1)) {
            val soc = cur.socPct!!
            val longGap = cur.tsMs - prev.tsMs > GAP_MS
            when {
                // Long gap with a SOC fall across it: close the current episode and start afresh.
                longGap && soc < prev.socPct!! - DIP_TOLERANCE_PCT -> {
                    close(peak, base, out)
                    base = cur; peak = cur
                }
                // Equal SOC does not move the peak, so the episode ends at the first sample
                // reaching the maximum.
                soc > peak.socPct!! -> peak = cur                 // new high: extend the charge
                soc < peak.socPct!! - DIP_TOLERANCE_PCT -> {      // dipped off the peak: this rise ended
                    close(peak, base, out)
                    base = cur; peak = cur                        // ...and a new valley started
                }
                // Reached only within tolerance of the peak, so the rise is measured from the
                // lowest such valley.
                soc < base.socPct!! -> base = cur                 // lower valley before any meaningful rise
            }
            prev = cur
        }
        close(peak, base, out) // the series ends mid-charge: trailing episode
        return out
    }

    private fun close(peak: SeriesSample, base: SeriesSample, out: MutableList<Episode>) {
        // Both limits are inclusive: a 1.5 point rise over exactly 300000 ms is kept.
        if (peak.socPct!! - base.socPct!! >= MIN_RISE_PCT && peak.tsMs - base.tsMs >= MIN_DURATION_MS) {
            out.add(Episode(base.tsMs, peak.tsMs, base.socPct, peak.socPct))
        }
    }

    /**
     * Propose recovered sessions: episodes that no existing session overlaps by more
     * than half. kWh is derived from the episode SOC delta via [Estimates.sessionKwh],
     * the latest Ah reading at/before the episode end and the latest pack voltage
     * at/before it (if any); the cost uses the supplied [pricePerKwh], and a sat figure
     * is added only when [btcUsd] is positive. If no Ah sample is available the episode
     * is dropped rather than recorded with a made-up figure.
     */
    fun recover(
        samples: List<SeriesSample>,
        existing: List<ChargeSessionRecord>,
        pricePerKwh: Double,
        btcUsd: Double,
    ): List<ChargeSessionRecord> {
        val eps = episodes(samples)
        if (eps.isEmpty()) return emptyList()
        val sorted = samples.sortedBy { it.tsMs }
        return buildList {
            for (ep in eps) {
                if (existing.any { overlapsByMoreThanHalf(it, ep) }) continue
                // Ah is searched over all samples, not just SOC-bearing ones; with none at or
                // before the end, the episode is skipped.
                val ahr = sorted.lastOrNull { it.tsMs <= ep.endMs && it.ahr != null }?.ahr ?: continue
                val volts = sorted.lastOrNull { it.tsMs <= ep.endMs && it.packVolts != null }?.packVolts
                val kwh = Estimates.sessionKwh(ep.endSoc - ep.startSoc, ahr, volts)
                val cost = kwh * pricePerKwh
                // Converts cost to sats at 1e8 per unit of btcUsd, rounded; cost 3.0 at btcUsd
                // 60000 gives 5000.
                val costSat = if (btcUsd > 0.0) (cost / btcUsd * 100_000_000.0).roundToLong() else null
                add(ChargeSessionRecord(
                    ep.startMs, ep.endMs,
                    ep.startSoc, ep.endSoc,
                    kwh, cost,
                    costSat, true,
                ))
            }
        }
    }

    /** True when the two windows overlap by more than half the shorter of them. */
    private fun overlapsByMoreThanHalf(rec: ChargeSessionRecord, ep: Episode): Boolean {
        val overlap = minOf(rec.endMs, ep.endMs) - maxOf(rec.startMs, ep.startMs)
        if (overlap <= 0) return false
        val shorter = minOf(rec.endMs - rec.startMs, ep.endMs - ep.startMs)
        // Compares doubled overlap to avoid halving a Long; shorter 601 ms with overlap 301 gives
        // 602 > 601, so it counts, while 300 does not. Zero-length windows never count.
        return shorter > 0 && 2 * overlap > shorter
    }
}
