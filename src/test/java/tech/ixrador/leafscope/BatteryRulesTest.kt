package tech.ixrador.leafscope

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind J10–J12: the pack test verdict, the load subset and weakest pair, the insight thresholds. */
class BatteryRulesTest {

    @Test
    fun verdictNeedsTwelveLoadSamplesAndASustainedDominantPairForAModuleSwap() {
        assertEquals(PackVerdict.INCONCLUSIVE, PackTestEngine.verdictFor(11, 150, 11, -80.0))
        assertEquals(PackVerdict.MODULE_SWAP_WORTH_IT, PackTestEngine.verdictFor(40, 150, 10, -50.0))
        assertEquals(PackVerdict.INCONCLUSIVE, PackTestEngine.verdictFor(40, 150, 10, -49.0))
        // 4 high of 12 is not sustained, yet 100 mV is high.
        assertEquals(PackVerdict.INCONCLUSIVE, PackTestEngine.verdictFor(12, 100, 4, -80.0))
        assertEquals(PackVerdict.UNIFORM_AGING, PackTestEngine.verdictFor(12, 99, 0, -80.0))
    }

    // 48 cells at 3800 mV with pair [low] at [lowMv].
    private fun sample(ts: Long, state: CarState, low: Int, lowMv: Int) =
        SeriesSample(ts, state = state, cellsMv = List(48) { if (it == low - 1) lowMv else 3800 })

    @Test
    fun loadSubsetIsDrivingSamplesRisingTwentyMvOverTheParkedMedianAndRanksTheWeakestPair() {
        // Rest spread 10 mV; driving at +20 mV is load, at +9 not; parked never is.
        val series = List(3) { sample(it * 1_000L, CarState.PARKED, 5, 3790) } +
            List(4) { sample(10_000L + it * 1_000, CarState.DRIVING, 10, 3770) } +
            List(4) { sample(20_000L + it * 1_000, CarState.DRIVING, 20, 3781) } +
            sample(30_000L, CarState.PARKED, 30, 3700)
        val s = StatsBuilder.build(series, emptyList())
        assertEquals(10, s.restSpreadMedianMv)
        assertEquals(4, s.loadSampleCount)
        assertEquals(30, s.loadSpreadMaxMv)
        assertEquals(10, s.worstPairLoad)
        // A pair needs four load samples to be ranked.
        assertEquals(null, StatsBuilder.build(series.drop(1).take(5), emptyList()).worstPairLoad)
    }

    private fun ids(s: AnalyticsStats) = Insights.evaluate(s).map { it.id }

    @Test
    fun insightThresholds() {
        assertEquals(listOf("not-enough-data"), ids(AnalyticsStats(sampleCount = 29, sohNowPct = 40.0, sohOlderPct = 45.0, sohOlderDays = 30)))
        val weak = AnalyticsStats(sampleCount = 30, loadSampleCount = 8, loadSpreadP95Mv = 100, worstPairLoad = 74, worstPairDeviationMv = -50.0)
        assertEquals(listOf("weak-pair-under-load"), ids(weak))
        assertEquals(listOf("spread-under-load", "pair-deviation"), ids(weak.copy(loadSpreadP95Mv = 99)))
        assertEquals(listOf("spread-mild"), ids(weak.copy(loadSpreadP95Mv = 40, worstPairDeviationMv = -29.0)))
        val soh = AnalyticsStats(sampleCount = 30, sohNowPct = 41.0, sohOlderPct = 42.0, sohOlderDays = 14)
        assertEquals(listOf("soh-declining"), ids(soh))
        assertEquals(listOf("soh-stable"), ids(soh.copy(sohOlderPct = 41.3)))
        assertEquals(listOf("all-quiet"), ids(soh.copy(sohOlderPct = 41.5)))
        assertEquals(listOf("all-quiet"), ids(soh.copy(sohOlderDays = 13)))
    }
}
