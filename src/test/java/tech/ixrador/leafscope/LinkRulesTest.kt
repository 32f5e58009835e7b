/*
 * Checks the link's policy objects with plain millisecond timestamps, each test finding where a
 * decision flips. CapturePolicy picks the groups due from the car state and when each was last
 * read. CarData.merge fills gaps in a partial poll from the older snapshot and recomputes cell
 * statistics. HistoryPolicy spaces stored records, and LinkHysteresis turns failed polls and
 * silence into down and asleep events.
 */
package tech.ixrador.leafscope

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the link rests on: capture cadence, merging, history and the link's debounce. */
class LinkRulesTest {
    @Test
    fun captureCadenceFollowsTheCarState() {
        val all = CapturePolicy.ALL_GROUPS
        // An unknown state asks for every group, even with no history.
        assertEquals(all, CapturePolicy.dueGroups(CarState.UNKNOWN, emptyMap(), 0L))
        val last = all.associateWith { 0L }
        // Parked with every group read at 0: none is due at 59,999 ms, all at 60,000 ms.
        assertEquals(emptyList<Int>(), CapturePolicy.dueGroups(CarState.PARKED, last, 59_999L))
        assertEquals(all, CapturePolicy.dueGroups(CarState.PARKED, last, 60_000L))
        // Driving, only group 0x02 is due after 1.2 s.
        assertEquals(listOf(0x02), CapturePolicy.dueGroups(CarState.DRIVING, last, 1_200L))
        assertEquals(listOf(0x01, 0x02, 0x04, 0x61), CapturePolicy.dueGroups(CarState.CHARGING, last, 10_000L))
    }

    @Test
    fun mergeKeepsOlderReadingsAPartialPollLacks() {
        val old = CarSnapshot(1L, socPct = 60.0, ahr = 27.0, cellsMv = listOf(3900, 3890), tempsC = listOf(20.0))
        // Null cells in the new poll keep the older cells, temperatures and Ah, while the newer
        // SOC and timestamp win; spread 3900 − 3890 = 10 with the minimum at index 1.
        assertEquals(
            CarSnapshot(
                2L, socPct = 61.0, ahr = 27.0, cellSpreadMv = 10, cellMinMv = 3890, cellMinIndex = 1, cellMaxMv = 3900,
                cellsMv = listOf(3900, 3890), tempsC = listOf(20.0),
            ),
            CarData.merge(old, CarSnapshot(2L, socPct = 61.0, cellsMv = listOf(null, null))),
        )
        // New cells without statistics get theirs from those cells, not from the older ones.
        val newer = CarData.merge(CarData.merge(null, old), CarSnapshot(3L, cellsMv = listOf(3880, 3905)))
        // From 3880 and 3905: spread 25, minimum 3880 at index 0, maximum 3905.
        assertEquals(listOf(25, 3880, 0, 3905), with(newer) { listOf(cellSpreadMv, cellMinMv, cellMinIndex, cellMaxMv) })
    }

    @Test
    fun historyTakesTheFirstFullPollThenOneRecordEachFiveMinutes() {
        // The first full poll records even 100 ms after the last record.
        assertTrue(HistoryPolicy.shouldRecord(1_000L, 900L, true, false))
        assertFalse(HistoryPolicy.shouldRecord(299_999L, 0L, false, false))
        // Otherwise records are 300,000 ms, five minutes, apart.
        assertTrue(HistoryPolicy.shouldRecord(300_000L, 0L, false, false))
        // Disconnects a minute apart at least.
        assertFalse(HistoryPolicy.shouldRecord(59_999L, 0L, false, true))
        // A disconnect records once 60,000 ms have passed.
        assertTrue(HistoryPolicy.shouldRecord(60_000L, 0L, false, true))
    }

    @Test
    fun linkIsDownAfterThreeFailedPollsAndTwentySecondsOfSilence() {
        val link = LinkHysteresis()
        link.onConnected(0L)
        // Three failed polls within 3 s are not yet enough.
        for (t in listOf(1_000L, 2_000L, 3_000L)) assertNull(link.onPollCycle(t, false))
        // A fourth failure at 20 s reports the link down.
        assertEquals(LinkHysteresis.Event.DOWN_DEBOUNCED, link.onPollCycle(20_000L, false))
        // Asleep after two minutes down, but not while a reconnect runs.
        assertNull(link.onTick(139_999L, false))
        assertNull(link.onTick(140_000L, true))
        // 140,000 − 20,000 = 120,000 ms after going down, with no reconnect running, the link
        // escalates to asleep.
        assertEquals(LinkHysteresis.Event.ESCALATED_TO_ASLEEP, link.onTick(140_000L, false))
    }
}
