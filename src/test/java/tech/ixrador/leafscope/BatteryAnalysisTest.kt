/*
 * Drives MainActivity under Robolectric against a simulated car reached through LeafDongle,
 * checking the battery screen's history charts, insight rows, load summary and pack-test flow. A
 * test builds the activity with start(), or with connect(), which grants Bluetooth permissions,
 * saves the dongle and waits for the first stored sample. drive() then produces samples by
 * stepping the main looper's clock, and openBattery() waits for the analysis thread to replace the
 * placeholder summary. What the app stores in SeriesStore and AppPrefs outlives restart(), which
 * rebuilds only the activity.
 */
package tech.ixrador.leafscope

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** J10–J12 through MainActivity: the history, the insights and the pack test, with the stand-in dongle. */
@RunWith(RobolectricTestRunner::class)
// The app's wall clock (sample times, the state machine's SOC slope) follows Robolectric's clock.
@Config(instrumentedPackages = ["tech.ixrador.leafscope"])
class BatteryAnalysisTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dongle = LeafDongle(SimCar())
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Resolves the current activity on each use, so any helper called before start() fails on the
     * !!.
     */
    private val a get() = controller!!.get()

    @After
    fun tearDown() {
        // The safe call covers a test that failed before start(), leaving controller null; the
        // activity goes before the dongle is closed.
        controller?.destroy()
        dongle.close()
    }

    private fun start() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * Only persisted state reaches the rebuilt activity, which is what the restart checks rely on.
     */
    private fun restart() { controller!!.destroy(); start() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) { a.findViewById<View>(id)!!.performClick(); idle() }
    /**
     * Each child is cast to TextView, so a row of another view type fails the test here.
     */
    private fun rows(id: Int) = a.findViewById<LinearLayout>(id)!!.let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }
    private fun chart(id: Int) = a.findViewById<LineChartView>(id)!!.points
    /**
     * A fresh SeriesStore per call reads what has been stored so far, so the count tracks the
     * app's polls.
     */
    private fun samples() = SeriesStore(app).all().size

    private fun await(what: String, cond: () -> Boolean) {
        // Up to 2,000 rounds of idling plus a 5 ms sleep (about 10 s of sleep) before giving up
        // with the awaited thing named.
        repeat(2_000) { idle(); if (cond()) return; Thread.sleep(5) }
        throw AssertionError("no $what")
    }

    // The figures come from the analysis thread.
    private fun openBattery() {
        click(R.id.rowBattery)
        // Any text other than the exact placeholder counts as finished.
        await("analysis") { a.findViewById<TextView>(R.id.tvHistorySummary)!!.text != "Working out the history…" }
    }

    private fun connect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val d = dongle.attachSpp()
        // Saved before start() so the activity created next finds the dongle to connect to.
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("SPP", d.address, d.name))
        start()
        await("first poll") { samples() == 1 }
    }

    // The pack sags and spreads under load, pair 74 about 60 mV below the mean. Two parked polls a
    // minute apart show the SOC falling; then the cells come every 1.2 s tick.
    private fun drive() {
        dongle.car.driving = true
        // Index 73 is pair #74 at 3760 mV; the others are 3780 + ((it*7)%13)*7, e.g. it=1 gives
        // 3780 + 7*7 = 3829. Those offsets run 0..84 and average about 42, so the mean is near
        // 3822, about 60 mV above pair #74.
        dongle.car.cellsMv = List(96) { if (it == 73) 3760 else 3780 + it * 7 % 13 * 7 }
        repeat(200) {
            val before = samples()
            // Connect already stored one sample, so the loop stops once the store holds 45.
            if (before >= 45) return
            // With one sample stored, the polls at counts 1 and 2 get 60 s steps; from 3 on each
            // step is one 1.2 s tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (before < 3) 60_000L else 1_200L))
            // Gives the app up to 400 short idles to store the new sample; if none arrives, the
            // next step follows anyway.
            repeat(400) { if (samples() == before) { idle(); Thread.sleep(3) } }
        }
        throw AssertionError("drive too short: ${samples()} samples")
    }

    @Test
    fun seededReadingsShowInTheHealthChartOnceAcrossRestarts() {
        start()
        openBattery()
        // A fresh start shows two health readings and two spread points; after restart() the count
        // must still be two, so they are not added again.
        assertEquals(listOf(41.5, 41.4), chart(R.id.chartHistoryHealth).map { it.second })
        assertEquals(listOf(28.0, 41.0), chart(R.id.chartHistorySpread).map { it.second })
        assertTrue(a.findViewById<TextView>(R.id.tvHistorySummary)!!.text.startsWith("2 readings from "))
        restart()
        openBattery()
        assertEquals(2, chart(R.id.chartHistoryHealth).size)
    }

    @Test
    fun aDriveWithPair74SaggingNamesItInTheInsights() {
        connect()
        drive()
        openBattery()
        // The row list is the failure message, so a miss shows every insight.
        assertTrue(rows(R.id.llInsights).toString(), rows(R.id.llInsights).any { it.contains("pair #74 averages 6") })
        assertEquals(74.0, chart(R.id.chartDeviation).minBy { it.second }.first, 0.0)
        // The summary names the last DRIVING sample's time in US-locale d MMM yyyy HH:mm, in the
        // JVM's default time zone.
        val ended = SeriesStore(app).all().last { it.state == CarState.DRIVING }.tsMs
        assertTrue(a.findViewById<TextView>(R.id.tvLoadSummary)!!.text.endsWith(
            "The deviation chart shows the drive that ended ${SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(Date(ended))}"))
    }

    @Test
    fun aPackTestAcrossTheDriveEndsWithTheModuleSwapVerdictKeptAfterRestart() {
        connect()
        openBattery()
        click(R.id.btnStartPackTest)
        // The banner shows as soon as the test starts, before any driving sample.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPackTestBanner)!!.visibility)
        drive()
        assertTrue(a.findViewById<TextView>(R.id.tvPackTestLive)!!.text.contains("Pair #74 runs lowest"))
        click(R.id.btnEndPackTest)
        restart()
        openBattery()
        val listed = rows(R.id.llPackTests)
        // Ending the test and restarting must leave exactly one stored pack test carrying the
        // verdict and the pair.
        assertEquals(1, listed.size)
        assertTrue(listed[0], listed[0].contains("Targeted module swap looks worth it") && listed[0].contains("pair #74"))
    }

    @Test
    fun withoutAConnectionThePackTestSaysWhyItCannotStart() {
        start()
        openBattery()
        click(R.id.btnStartPackTest)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not connected"))
        // With no connection, the start click leaves the active-test layout hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutPackTestActive)!!.visibility)
    }
}
