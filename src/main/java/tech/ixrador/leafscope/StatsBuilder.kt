package tech.ixrador.leafscope

object StatsBuilder {
    /**
     * Drive-only between-module spread over load samples, recent-drive per-pair
     * deviation, last-drive timestamp, pack-temperature spread, latest SOH and the
     * SOH from at least two weeks earlier, lowest parked 12 V reading and lowest
     * insulation resistance.
     */
    fun build(series: List<SeriesSample>, history: List<HistoryRecord>): AnalyticsStats {
        // An empty session gives default stats; series.last() below requires a non-empty list.
        if (series.isEmpty()) return AnalyticsStats()
        val parked = series.filter { it.state == CarState.PARKED }
        val driving = series.filter { it.state == CarState.DRIVING }

        // Rest baseline: median spread across all parked frames.
        val restSpread = LoadProxy.median(parked.mapNotNull { it.spreadMv })

        // Load-only drive subset, judged from the spread against the rest baseline and the power estimate.
        val loadIdx = series.indices.filter { i ->
            val spread = series[i].spreadMv
            series[i].state == CarState.DRIVING && spread != null &&
                LoadProxy.isLoadSample(spread, restSpread, LoadProxy.powerKwAt(series, i))
        }
        val loadSpreads = loadIdx.mapNotNull { series[it].spreadMv }

        // Per-pair deviation vs each cycle's own mean, using ONLY load samples (so the
        // rest flatness doesn't leak back in), then rank by mean deviation.
        val devSum = DoubleArray(96); val devCnt = IntArray(96)
        for (i in loadIdx) {
            val s = series[i]
            val valid = s.validCells
            // Samples with fewer than 48 of 96 valid cells are skipped so a sparse frame can't
            // skew the mean.
            if (valid.size < 48) continue
            val mean = valid.average()
            for (p in 0 until 96) {
                val v = s.cellsMv.getOrNull(p) ?: continue
                devSum[p] += v - mean; devCnt[p]++
            }
        }
        var weakestPair: Int? = null
        var weakestDev: Double? = null
        for (p in 0 until 96) {
            // A pair needs at least four load samples before it is ranked.
            if (devCnt[p] < 4) continue
            val avg = devSum[p] / devCnt[p]
            // Weakest means the most negative mean deviation; pairs are reported 1-based, so index
            // 0 becomes pair 1.
            if (weakestDev == null || avg < weakestDev) { weakestDev = avg; weakestPair = p + 1 }
        }

        // Max and 95th percentile over the load subset.
        val maxLoadSpread = loadSpreads.maxOrNull()
        val p95 = LoadProxy.percentile(loadSpreads, 95.0)

        // Last-drive between-module profile (driving-band + gap contiguity).
        var profile: List<Double?> = emptyList()
        val lastDrivingTs: Long?
        val driveIdx = series.indices.filter { series[it].state == CarState.DRIVING }
        if (driveIdx.isNotEmpty()) {
            val end = driveIdx.last()
            var start = end
            // Extends back over contiguous driving samples; each gap must be at most 3 min, and
            // the window at most 12 min before the end sample.
            while (start > 0 &&
                series[start - 1].state == CarState.DRIVING &&
                series[end].tsMs - series[start - 1].tsMs <= 12 * 60_000L &&
                series[start].tsMs - series[start - 1].tsMs <= 3 * 60_000L
            ) start--
            val ds = DoubleArray(96); val dc = IntArray(96)
            for (i in start..end) {
                val s = series[i]
                val valid = s.validCells
                if (valid.size < 48) continue
                val mean = valid.average()
                for (p in 0 until 96) {
                    val v = s.cellsMv.getOrNull(p) ?: continue
                    ds[p] += v - mean; dc[p]++
                }
            }
            // Pairs with no reading in that window stay null rather than zero.
            profile = (0 until 96).map { p -> if (dc[p] > 0) ds[p] / dc[p] else null }
            lastDrivingTs = series[end].tsMs
        } else {
            profile = emptyList(); lastDrivingTs = null
        }

        // Widest per-sample pack-temperature spread (needs at least two readings).
        val tempSpread = series.mapNotNull { s ->
            val t = s.tempsC.filterNotNull()
            // Both !! hold because t has at least two readings.
            if (t.size >= 2) t.maxOrNull()!! - t.minOrNull()!! else null
        }.maxOrNull()

        // Latest SOH reported in the session, falling back to the last history record.
        val soh = series.asReversed().firstNotNullOfOrNull { it.sohPct }
            ?: history.lastOrNull()?.sohPct

        // Comparison point: the latest history record with SOH that is at least 14 days old.
        val nowMs = series.last().tsMs
        // 14 days is 14 × 86,400,000 ms; the latest qualifying record wins.
        val older = history.lastOrNull { it.sohPct != null && nowMs - it.timestampMs >= 14 * 86_400_000L }

        // The lowest 12 V reading goes from mV to V (12,450 → 12.45), and the SOH age is in whole
        // days, truncated.
        return AnalyticsStats(
            series.size,
            driving.size,
            loadIdx.size,
            restSpread,
            maxLoadSpread,
            p95,
            weakestPair,
            weakestDev,
            profile,
            lastDrivingTs,
            soh,
            older?.sohPct,
            older?.let { ((nowMs - it.timestampMs) / 86_400_000L).toInt() },
            parked.mapNotNull { it.aux12vMv }.minOrNull()?.let { it / 1000.0 },
            series.mapNotNull { it.insulationKohm }.minOrNull(),
            tempSpread,
        )
    }
}
