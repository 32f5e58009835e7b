/*
 * Runs MainActivity under Robolectric against a simulated dongle whose car is charging, then tests
 * the charging rules directly. setUp sets Robolectric's clock to the wall clock and builds a
 * dongle whose car starts at 40 % and charges at 30 kW. start and restart build and rebuild the
 * activity on the same prefs and series store, so whatever survives a restart is what those keep.
 * stepUntil advances the main looper 1.2 s per step and gives the poll each step starts a few
 * short sleeps to finish. The lower half feeds ChargeTracker, ChargeStats, ChargeLog and
 * SessionReconciler fixed readings spaced a minute apart.
 */
package tech.ixrador.leafscope

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import java.time.Duration
import kotlin.math.roundToLong

/** J13–J15 through MainActivity with the stand-in car charging, then the charging rules. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["tech.ixrador.leafscope"])
class ChargingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application as the activity, so the test reads the sessions and settings
     * the app writes.
     */
    private val prefs = AppPrefs(app)
    private lateinit var dongle: LeafDongle
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Reads through the controller each time, so after a restart it refers to the new activity.
     */
    private val a get() = controller!!.get()

    // instrumentedPackages puts the app's System.currentTimeMillis on Robolectric's clock, which the
    // ticks advance; it starts at the machine's date (this class's own clock).
    @Before
    fun setUp() {
        // Lines Robolectric's clock up with the wall clock, so timestamps the app writes match the
        // test's own, such as the series written three hours back.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        dongle = LeafDongle(SimCar(socPct = 40.0, charging = true, chargeKw = 30.0))
    }

    @After
    fun tearDown() { controller?.destroy(); dongle.close() }

    /**
     * setup runs the activity through create, start and resume.
     */
    private fun start() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * The old activity is destroyed first, so only one activity polls the dongle.
     */
    private fun restart() { controller!!.destroy(); start() }
    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) { a.findViewById<View>(id)!!.performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each session row is a TextView; its text is the row's summary.
     */
    private fun rows() = a.findViewById<LinearLayout>(R.id.llChargeSessions)!!.let { l ->
        (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() }
    }

    // One link tick at a time, each given time for the poll it starts, until [cond] holds.
    private fun stepUntil(maxSteps: Int, cond: () -> Boolean) {
        // Each step moves virtual time on by 1.2 s, then idles four times with short real sleeps
        // so replies from the dongle's threads are handled.
        repeat(maxSteps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
            repeat(4) { Thread.sleep(4); idle() }
            if (cond()) return
        }
        // On timeout the session log's last 30 lines are included, to show where the link stopped.
        throw AssertionError("not reached\n" + SessionLog.tail(30))
    }

    @Test
    fun chargeShowsRateAndEtaSurvivesARestartAndEndsAsOneCostedSession() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A saved SPP dongle makes the app connect on start without a scan.
        prefs.saveDongle(AppPrefs.DongleInfo("SPP", dongle.attachSpp().address, "OBDII"))
        prefs.pricePerKwh = 0.30
        // Cost is kWh × 0.30 and sats are cost ÷ 60,000 × 1e8: a 6 kWh session costs $1.80, which
        // is 3000 sats.
        prefs.btcUsd = 60_000.0
        start()
        // The clock stays still until the first poll has read the car at 40 %.
        repeat(2_000) { if (SeriesStore(app).all().isEmpty()) { idle(); Thread.sleep(5) } }
        click(R.id.rowBattery)
        stepUntil(600) { text(R.id.tvChargeNowEta).endsWith("left") }
        assertTrue(text(R.id.tvChargeNowRate).matches(Regex("Rate ≈ \\d+\\.\\d kW")))
        assertTrue(text(R.id.tvChargeNowFinish).matches(Regex("Full at \\d\\d:\\d\\d")))
        // The car is still below 80 % and the live chart already holds more than eight points, so
        // the restart below interrupts a charge in progress.
        assertTrue(dongle.car.socPct < 80 && a.findViewById<LineChartView>(R.id.chartLiveCharge)!!.points.size > 8)
        restart()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutHomeCharging)!!.visibility)
        // After the restart the home card still shows the charge starting at 40.0 %, so the charge
        // state outlasted the activity.
        assertTrue(text(R.id.tvHomeCharge).startsWith("40.0% → "))
        stepUntil(600) { dongle.car.socPct >= 80 }
        // Stopping the charge lets the tracker see the plateau and close the session.
        dongle.car.charging = false
        stepUntil(300) { prefs.sessions().isNotEmpty() }
        val s = prefs.sessions().single()
        assertEquals(40.0, s.startSoc, 0.5)
        assertEquals(80.0, s.endSoc, 1.0)
        // The saved cost follows the price set above, and sats follow the BTC rate.
        assertEquals(s.kwh * 0.30, s.costUsd, 1e-9)
        assertEquals((s.costUsd / 60_000 * 1e8).roundToLong(), s.sats)
        click(R.id.rowCharging)
        assertEquals("No charge in progress", text(R.id.tvChargeActive))
        assertTrue(rows().single().contains("40.0% → "))
        assertTrue(text(R.id.tvChargesCost).endsWith("${s.sats} sats"))
    }

    @Test
    fun chargeLeftOnlyInTheSeriesIsRecoveredOnce() {
        val series = SeriesStore(app)
        // Three hours back, so the whole episode lies in the past when the activity starts.
        val t0 = System.currentTimeMillis() - 3 * 3_600_000L
        // 31 samples a minute apart climbing from 30 % to 60 %, with no session saved for them.
        for (i in 0..30) series.append(SeriesSample(t0 + i * 60_000L, socPct = 30.0 + i, ahr = 27.2))
        start()
        click(R.id.rowCharging)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvChargesEmpty)!!.visibility)
        assertTrue(rows().single().endsWith(" · recovered"))
        a.findViewById<LinearLayout>(R.id.llChargeSessions)!!.getChildAt(0).performClick()
        // The note gives the rise as points and the elapsed time, 30 samples a minute apart being
        // 30 min.
        assertTrue(text(R.id.tvChargeDetailNote).contains("30.0% → 60.0% (+30.0 points) in 30 min"))
        restart()
        // After the restart there is still exactly one session, so the same episode is not
        // recovered twice.
        assertEquals(1, prefs.sessions().size)
    }

    // --- the rules ---

    private val min = 60_000L
    /**
     * Records one reading at minute m with the given SOC, 27.2 Ah and 360 V, plus the fixed
     * arguments 0.2 and 0.0.
     */
    private fun ChargeTracker.at(m: Long, soc: Double) = observe(m * min, soc, 27.2, 360.0, 0.2, 0.0)

    @Test
    fun trackerConfirmsOnARiseOrATrickleAndFinishesOnAPlateau() {
        val t = ChargeTracker()
        // A rise of 0.6 points in a minute does not yet confirm a charge.
        t.at(0, 50.0); t.at(1, 50.6)
        assertFalse(t.isCharging)
        // Reaching 51.0 at minute 2 confirms it.
        t.at(2, 51.0); assertTrue(t.isCharging)
        t.at(3, 55.0)
        // Two flat readings after the last rise produce no record yet.
        assertTrue(t.at(4, 55.0).isEmpty() && t.at(5, 55.0).isEmpty())
        val rec = t.at(6, 55.0).single()
        // The record runs from minute 0 to minute 3, the last rise, and counts the 5 points
        // gained.
        assertEquals(listOf(0L, 3 * min, 5.0), listOf(rec.startMs, rec.endMs, rec.deltaSoc))
        assertFalse(t.isCharging)
        val trickle = ChargeTracker()
        // A slow climb of 0.5 points over 10 minutes also counts as charging.
        trickle.at(0, 60.0); trickle.at(5, 60.2); trickle.at(10, 60.5)
        assertTrue(trickle.isCharging)
    }

    @Test
    fun trackerSuspendsOnLinkLossResumesWithinGraceAndFinalizesAfter() {
        val t = ChargeTracker()
        t.at(0, 50.0); t.at(1, 52.0)
        // Link loss suspends the charge instead of ending it.
        t.onDisconnect(2 * min, 0.2, 0.0)
        assertFalse(t.isCharging)
        // A reading at minute 30 resumes the same charge and emits nothing.
        assertTrue(t.at(30, 60.0).isEmpty() && t.isCharging)
        t.onDisconnect(31 * min, 0.2, 0.0)
        // Serializing and restoring keeps the suspended state, as across an app restart.
        val restored = ChargeTracker.restore(t.serialize())
        // 45 minutes after the link loss at minute 31 the charge stays open; at 46 minutes it is
        // finalized with its last SOC of 60 %.
        assertTrue(restored.finalizeIfStale(76 * min, 0.2, 0.0).isEmpty())
        assertEquals(60.0, restored.finalizeIfStale(77 * min, 0.2, 0.0).single().endSoc, 0.0)
        assertFalse(restored.watching)
    }

    /**
     * One sample per minute in the range, with SOC rising by perMin each minute from 50.
     */
    private fun charge(mins: IntRange, perMin: Double) = mins.map { SeriesSample(it * min, socPct = 50.0 + it * perMin) }

    @Test
    fun chargeStatsVetoesAndFallsBackToTheTrackerAverage() {
        val rising = charge(0..10, 0.5)
        // With no capacity or volts the rate is vetoed as no-capacity.
        assertTrue(ChargeStats.estimate(rising, 10 * min, null, null, null, 0).veto!!.contains("no-capacity"))
        // Asking at minute 20 when the last sample is from minute 10 is vetoed on recency.
        assertTrue(ChargeStats.estimate(rising, 20 * min, 27.2, 360.0, null, 0).veto!!.contains("recency"))
        assertTrue(ChargeStats.estimate(charge(0..10, 0.0), 10 * min, 27.2, 360.0, 0.0, 10 * min).veto!!.startsWith("rate: vetoed flat"))
        // 0.5 points per minute is 30 points per hour, converted to kW with 27.2 Ah and 360 V.
        assertEquals(LoadProxy.powerKw(30.0, 27.2, 360.0), ChargeStats.estimate(rising, 10 * min, 27.2, 360.0, null, 0).rateKw!!, 1e-6)
        val sparse = charge(0..2, 0.5)
        // With only three samples the rate comes from the tracker average passed in, and a low
        // average vetoes it instead (next line).
        assertEquals(3.0, ChargeStats.estimate(sparse, 2 * min, 27.2, 360.0, 1.5, 30 * min).rateKw!!, 1e-9)
        assertTrue(ChargeStats.estimate(sparse, 2 * min, 27.2, 360.0, 0.1, 30 * min).veto!!.startsWith("rate: vetoed by fallback"))
        val logged = mutableListOf<String>()
        val reporter = ChargeStats.VetoReporter { logged += it }
        // A repeated veto is logged once, but a null in between resets it, so the third "a" is
        // logged again.
        listOf("a", "a", null, "a", "b").forEach(reporter::report)
        assertEquals(listOf("a", "a", "b"), logged)
    }

    private fun rec(start: Long, end: Long, s0: Double, s1: Double, kwh: Double) =
        ChargeSessionRecord(start * min, end * min, s0, s1, kwh, kwh * 0.25, null)

    @Test
    fun chargeLogMergesContinuousHalvesOnly() {
        // The inputs are out of order; a 30-minute gap still merges, giving 0–90 min, 20 % → 80 %,
        // 6.0 kWh and summed cost.
        val merged = ChargeLog.merged(listOf(rec(60, 90, 50.0, 80.0, 3.0), rec(0, 30, 20.0, 50.0, 3.0)))
        assertEquals(listOf(rec(0, 90, 20.0, 80.0, 6.0)), merged)
        // A 50-minute gap keeps the two sessions apart even though SOC carries on from 50 %.
        assertEquals(2, ChargeLog.merged(listOf(rec(0, 30, 20.0, 50.0, 3.0), rec(80, 90, 50.0, 60.0, 1.0))).size)
    }

    @Test
    fun reconcilerSkipsEpisodesAnExistingSessionMostlyCovers() {
        // A 20-minute episode climbing from 40 % to 60 %.
        val samples = (0..20).map { SeriesSample(it * min, socPct = 40.0 + it, ahr = 27.2) }
        val found = SessionReconciler.recover(samples, emptyList(), 0.2, 60_000.0).single()
        assertTrue(found.recovered && found.endMs == 20 * min)
        // A session overlapping 11 of its 20 minutes covers most of it, so nothing is recovered.
        assertTrue(SessionReconciler.recover(samples, listOf(rec(9, 30, 49.0, 70.0, 2.0)), 0.2, 0.0).isEmpty())
        // Overlapping only 9 minutes leaves it recovered; with a BTC price of 0.0 passed, it
        // carries no sats.
        assertNull(SessionReconciler.recover(samples, listOf(rec(11, 30, 51.0, 70.0, 2.0)), 0.2, 0.0).single().sats)
    }
}
