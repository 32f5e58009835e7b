package tech.ixrador.leafscope

/**
 * Accumulates poll samples into a pack-test verdict, online. Under-load samples
 * (LoadProxy) feed: the running max spread, the sustained-high sample count,
 * and a per-cell-N-vs-pack-mean deviation profile (mV) whose most-negative cell
 * is the weak-cell suspect.
 */
class PackTestEngine(
    val startedMs: Long,
    val startSoc: Double,
    val restBaselineSpreadMv: Int?
) {
    private var total = 0
    private var load = 0
    private var maxLoadSpread: Int? = null
    private var highSamples = 0
    private var lastSoc: Double = startSoc
    private var lastTs: Long = startedMs

    // Per-cell-N (0-indexed 0..95) sum over under-load samples of
    // (cellN - packMeanMv), for the same-cell deviation profile.
    private val devSum = DoubleArray(96)
    private val devCount = IntArray(96)

    /** Feed one sample. `powerKw` is an optional power reading passed to the load check. */
    fun feed(s: SeriesSample, powerKw: Double?) {
        // Counts every fed sample, including those later skipped for missing spread or not being
        // under load.
        total++
        lastSoc = s.socPct ?: lastSoc
        lastTs = s.tsMs
        // A sample without spread still advances the sample count, SOC and timestamp before it is
        // dropped.
        val spread = s.spreadMv ?: return
        if (!LoadProxy.isLoadSample(spread, restBaselineSpreadMv, powerKw)) return
        load++
        maxLoadSpread = maxLoadSpread?.let { maxOf(it, spread) } ?: spread
        // The threshold is inclusive, so a spread of exactly 100 mV counts as high.
        if (spread >= HIGH_SPREAD_MV) highSamples++
        // Cell profile only from a reading with at least 48 valid cells.
        val valid = s.validCells
        // At least 48 of 96 cells must be valid, so a partial reading doesn't skew the mean.
        if (valid.size >= 48) {
            val mean = valid.average()
            for (i in 0 until 96) {
                // Cells absent from the reading are skipped, so each cell keeps its own sample
                // count.
                val v = s.cellsMv.getOrNull(i) ?: continue
                // Example: mean 3800 mV with the cell at 3740 mV adds -60.
                devSum[i] += v - mean
                devCount[i] += 1
            }
        }
    }

    /** The cell (1-indexed) that runs most consistently below pack mean under load, with its mean deviation, or null if no cell has at least 6 under-load samples. */
    fun worstPair(): Pair<Int, Double>? {
        var worstIdx = -1
        // Starting at MAX_VALUE lets the first eligible cell always win. A cell is returned even
        // if every mean is above zero.
        var worstDev = Double.MAX_VALUE // most negative = runs low
        for (i in 0 until 96) {
            if (devCount[i] < 6) continue
            val mean = devSum[i] / devCount[i]
            // Strict < keeps the lower index on ties.
            if (mean < worstDev) { worstDev = mean; worstIdx = i }
        }
        if (worstIdx < 0) return null
        return (worstIdx + 1) to worstDev
    }

    fun hasSufficientSamples(): Boolean = load >= SUFFICIENT_LOAD_SAMPLES

    /**
     * endMs and endSoc fall back to the start values if nothing was fed.
     */
    fun finish(endReason: String): PackTestRecord {
        val pair = worstPair()
        return PackTestRecord(
            startMs = startedMs,
            endMs = lastTs,
            startSoc = startSoc,
            endSoc = lastSoc,
            totalSamples = total,
            loadSamples = load,
            restSpreadMv = restBaselineSpreadMv,
            maxLoadSpreadMv = maxLoadSpread,
            sustainedHighSamples = highSamples,
            worstPair = pair?.first,
            worstPairDeviationMv = pair?.second,
            verdict = verdictFor(load, maxLoadSpread, highSamples, pair?.second),
            endReason = endReason
        )
    }

    companion object {
        /** Spread (mV) at or above which a load sample is "high". */
        const val HIGH_SPREAD_MV = 100
        /** Fewer usable under-load samples than this → INCONCLUSIVE, regardless of numbers. */
        const val MIN_LOAD_SAMPLES = 12
        /** Minimum number of high-spread samples that counts as "sustained". */
        const val SUSTAINED_MIN_SAMPLES = 5
        /** Share of under-load samples that must be high for "sustained". */
        const val SUSTAINED_FRACTION = 0.25
        /** The worst cell must sit at least this far (mV) below pack mean under load for MODULE_SWAP_WORTH_IT. */
        const val DOMINANT_DEV_MV = -50.0
        /** Enough under-load samples for a meaningful max/sustained picture. */
        const val SUFFICIENT_LOAD_SAMPLES = 40

        /** Pure verdict mapping, kept apart from the accumulator. worstPairDeviationMv is only consulted when returning MODULE_SWAP_WORTH_IT. */
        fun verdictFor(
            loadSamples: Int,
            maxLoadSpreadMv: Int?,
            sustainedHighSamples: Int,
            worstPairDeviationMv: Double?
        ): PackVerdict {
            // maxLoadSpreadMv is null only when no load sample was seen.
            if (loadSamples < MIN_LOAD_SAMPLES || maxLoadSpreadMv == null) {
                return PackVerdict.INCONCLUSIVE
            }
            // Example: 10 high out of 40 is 0.25, which counts as sustained. 4 high out of 12
            // fails the 5-sample minimum despite being 33%.
            val sustained =
                sustainedHighSamples >= SUSTAINED_MIN_SAMPLES &&
                    sustainedHighSamples.toDouble() / loadSamples >= SUSTAINED_FRACTION
            // Example: -62 mV qualifies. Sustained high spread without such a cell, or any max of
            // 100 mV or more, ends as INCONCLUSIVE.
            if (sustained && worstPairDeviationMv != null &&
                worstPairDeviationMv <= DOMINANT_DEV_MV
            ) {
                return PackVerdict.MODULE_SWAP_WORTH_IT
            }
            // Enough load samples and the max spread stayed below the high mark.
            return if (maxLoadSpreadMv < HIGH_SPREAD_MV) PackVerdict.UNIFORM_AGING
            else PackVerdict.INCONCLUSIVE
        }
    }
}
