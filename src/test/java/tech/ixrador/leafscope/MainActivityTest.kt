/*
 * Checks MainActivity's navigation and its home screen under Robolectric. start builds and sets up
 * an activity and records its controller, so tearDown destroys every one, and textOf reads a
 * view's text as a string. One test walks each home entry to its screen and back, then checks
 * system Back. The other two start with and without a stored CarSnapshot and read what home shows.
 */
package tech.ixrador.leafscope

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Holds every activity a test builds, since a test may build more than one.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    // A live activity keeps its SessionLog listener, which would outlive this test.
    @After
    fun tearDown() = controllers.forEach { it.destroy() }

    /**
     * setup runs the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    private fun MainActivity.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun startShowsHeaderAndEveryScreenOpensAndReturns() {
        val a = start()
        assertEquals("No dongle", a.textOf(R.id.headerStatus))
        assertNotNull(a.findViewById(R.id.appHeader))
        // Each entry: the control on home, a view only its screen has, that screen's back button.
        val screens = listOf(
            Triple(R.id.rowBattery, R.id.tvSoh, R.id.btnBackBattery),
            Triple(R.id.qaBattery, R.id.cellChart, R.id.btnBackBattery),
            Triple(R.id.rowCharging, R.id.llChargeSessions, R.id.btnBackCharges),
            Triple(R.id.qaCharges, R.id.tvChargesCost, R.id.btnBackCharges),
            Triple(R.id.rowTrips, R.id.llTrips, R.id.btnBackTrips),
            Triple(R.id.rowService, R.id.btnReadDtc, R.id.btnBackService),
            Triple(R.id.qaService, R.id.tvVersion, R.id.btnBackService),
            Triple(R.id.rowSettings, R.id.btnScanBle, R.id.btnBackDevices),
            Triple(R.id.qaCharger, R.id.mapView, R.id.btnMapBack),
        )
        // A home row opens its screen after the hero's turn, which idling the looper plays through.
        for ((open, marker, back) in screens) {
            a.findViewById<View>(open)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Finding a view only that screen has shows the screen is up.
            assertNotNull(a.findViewById(marker))
            // rowBattery gone shows home was replaced, not covered.
            assertNull(a.findViewById(R.id.rowBattery))
            a.findViewById<View>(back)!!.performClick()
            // The back button brings home back without idling the looper.
            assertNotNull(a.findViewById(R.id.rowBattery))
        }
        // System Back from another screen returns home; from home it leaves.
        a.findViewById<View>(R.id.rowTrips)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first Back, from the trips screen, returns home.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertNotNull(a.findViewById(R.id.rowBattery))
        @Suppress("DEPRECATION") a.onBackPressed()
        // The second Back, from home, finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun homeShowsTheStoredSnapshotBeforeAnyConnection() {
        // Saved before the activity starts so home reads it on creation; the timestamp five
        // minutes before now gives "Read 5 min ago".
        AppPrefs(RuntimeEnvironment.getApplication()).saveSnapshot(
            CarSnapshot(
                timestampMs = System.currentTimeMillis() - 5 * 60_000L, socPct = 80.0, sohPct = 84.0,
                ahr = 60.0, packVolts = 360.0, aux12vMv = 12_600,
            )
        )
        val a = start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutHomeData)!!.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvHomeEmpty)!!.visibility)
        assertEquals("80.0%", a.textOf(R.id.tvHomeSoc))
        // 45 points of 21.6 kWh at 4 mi/kWh is 38.9 mi, less the 10 mi reserve.
        assertEquals("~28 mi", a.textOf(R.id.tvHomeRange))
        assertEquals("SOH 84.0%", a.textOf(R.id.tvHomeSoh))
        // aux12vMv of 12,600 is shown in volts, one decimal.
        assertEquals("12 V battery 12.6 V", a.textOf(R.id.tvHome12v))
        assertEquals("Read 5 min ago", a.textOf(R.id.tvHomeStale))
        // The battery row's subtitle joins SOC and SOH from the same snapshot.
        assertEquals("SOC 80.0% · SOH 84.0%", a.textOf(R.id.tvRowBatterySub))
    }

    @Test
    fun homeWithoutSnapshotSaysSo() {
        val a = start()
        // With no snapshot the data block is hidden and the empty message shown.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutHomeData)!!.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvHomeEmpty)!!.visibility)
    }
}
