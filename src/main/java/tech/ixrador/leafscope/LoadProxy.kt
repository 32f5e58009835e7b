/*
 * Estimates pack power from how fast state of charge changes, and classifies samples as under
 * load. powerKwAt takes the sample's amp-hours (or a fallback), fits an SOC slope over the
 * preceding three minutes, and scales it by pack energy from Estimates.packKwh. isLoadSample flags
 * a sample by power magnitude or by a rise in cell spread over a resting baseline.
 */
package tech.ixrador.leafscope

import kotlin.math.abs

object LoadProxy {

    const val LOAD_POWER_KW: Double = 4.0

    const val LOAD_SPREAD_RISE_MV: Int = 20

    fun powerKwAt(samples: List<SeriesSample>, index: Int): Double? {
        val s = samples.getOrNull(index) ?: return null
        val ahr = s.ahr
            ?: samples.asReversed().firstOrNull { it.ahr != null }?.ahr
            ?: return null
        val slope = socSlopePctPerHour(samples, s.tsMs) ?: return null
        return powerKw(slope, ahr, s.packVolts)
    }

    fun socSlopePctPerHour(samples: List<SeriesSample>, atMs: Long, windowMs: Long = 3 * 60_000L): Double? {
        val pts = samples.filter { it.socPct != null && it.tsMs in (atMs - windowMs)..atMs }
        if (pts.size < 2) return null
        // Rejects windows whose points span less than 30 seconds, as the slope would be too noisy.
        if ((pts.last().tsMs - pts.first().tsMs) / 3_600_000.0 < 30.0 / 3_600.0) return null
        val n = pts.size.toDouble()
        val meanT = pts.sumOf { it.tsMs.toDouble() } / n
        val meanS = pts.sumOf { it.socPct!! } / n
        var num = 0.0
        var den = 0.0
        // Least-squares slope with time in hours, so the result is in percent per hour.
        for (p in pts) {
            val dt = (p.tsMs - meanT) / 3_600_000.0
            num += dt * (p.socPct!! - meanS)
            den += dt * dt
        }
        if (den <= 0.0) return null
        return num / den
    }

    fun powerKw(slopePctPerHour: Double, ahr: Double, packVolts: Double?): Double {
        // Example: a slope of 10 %/h with a packKwh of 40 gives 4.0 kW.
        return (slopePctPerHour / 100.0) * Estimates.packKwh(ahr, packVolts)
    }

    fun isLoadSample(spreadMv: Int?, restBaselineSpreadMv: Int?, powerKw: Double?): Boolean {
        // abs makes strong discharge and strong charge both count as load.
        if (powerKw != null && abs(powerKw) >= LOAD_POWER_KW) return true
        if (spreadMv != null && restBaselineSpreadMv != null &&
            spreadMv - restBaselineSpreadMv >= LOAD_SPREAD_RISE_MV
        ) return true
        return false
    }

    fun percentile(values: List<Int>, pct: Double): Int? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // Index is truncated, so with 4 values at 50 % the index is 1 and the lower middle value
        // is returned.
        val idx = (pct / 100.0 * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    fun median(values: List<Int>): Int? = percentile(values, 50.0)
}
