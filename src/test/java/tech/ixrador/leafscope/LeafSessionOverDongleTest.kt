/*
 * Connects LeafSession through the app's SPP and BLE transports to a simulated dongle and car,
 * then turns one poll of groups 0x01, 0x02, 0x04 and 0x61 into a CarSnapshot. The snapshot's SOC,
 * capacity and cell readings are checked against the pack the car reports. Every blocking call
 * runs on a single worker thread with a 60 s limit, and tearDown stops that thread and closes the
 * dongle. A silent car checks that connectAndInit fails and leaves an error naming the battery
 * controller.
 */
package tech.ixrador.leafscope

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The app's transports, ElmClient and LeafSession over the stand-in dongle and car. */
@RunWith(RobolectricTestRunner::class)
class LeafSessionOverDongleTest {

    /**
     * A fresh dongle and car for each test, closed in tearDown.
     */
    private val dongle = LeafDongle(SimCar())
    private val worker = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        worker.shutdownNow()
        dongle.close()
    }

    // The session does blocking I/O, so it runs off the test thread as the app runs it.
    private fun <T> offMain(block: () -> T): T = worker.submit(block).get(60, TimeUnit.SECONDS)

    // What a poll turns into, the way the app stores it.
    private fun pollSnapshot(transport: ElmTransport): CarSnapshot = offMain {
        val session = LeafSession(ElmClient())
        // lastError is the failure message, so a failed connect explains itself.
        assertTrue(session.lastError, session.connectAndInit(transport))
        val b = session.pollGroups(listOf(0x01, 0x02, 0x04, 0x61))
        // All four groups must read without error before the snapshot is built.
        assertEquals(emptyList<String>(), b.errors)
        session.disconnect()
        // Derives the cell minimum, maximum, spread and index from the raw cell list.
        CarData.withDerivedCellStats(CarSnapshot(
            timestampMs = 0L, socPct = b.group1?.socPct, ahr = b.group1?.ahr, hxPct = b.group1?.hxPct,
            sohPct = b.group61?.sohPct, cellsMv = b.cells?.mv.orEmpty(), tempsC = b.tempsC.orEmpty(),
        ))
    }

    private fun assertPack(s: CarSnapshot) {
        assertEquals(62.5, s.socPct!!, 0.0)
        assertEquals(27.2, s.ahr!!, 0.0)
        // Indexes are zero-based, so index 73 is cell #74.
        assertEquals(73, s.cellMinIndex)     // cell #74
        assertEquals(3890, s.cellMinMv)
        assertEquals(96, s.cellsMv.size)
    }

    @Test
    fun sppSessionReadsTheSimulatedPack() {
        assertPack(pollSnapshot(SppTransport(dongle.attachSpp())))
    }

    @Test
    fun bleSessionReadsTheSimulatedPack() {
        assertPack(pollSnapshot(BleTransport(RuntimeEnvironment.getApplication(), dongle.attachBle())))
    }

    @Test
    fun silentCarLeavesLastError() {
        dongle.car.silent = true
        val device = dongle.attachSpp()
        val session = LeafSession(ElmClient())
        assertFalse(offMain { session.connectAndInit(SppTransport(device)) })
        // The error names the battery controller, so a silent car is reported as such rather than
        // as a dongle fault.
        assertTrue(session.lastError!!.contains("battery controller"))
    }
}
