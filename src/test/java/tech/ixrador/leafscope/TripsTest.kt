package tech.ixrador.leafscope

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import java.time.Duration
import java.util.Locale

/** J16–J17 through MainActivity with the stand-in car driving and GPS fixes from the location shadow; then TripTracker's rules. */
@RunWith(RobolectricTestRunner::class)
// Sample times come from the app's System.currentTimeMillis, which follows Robolectric's clock
// only in instrumented packages.
@Config(instrumentedPackages = ["tech.ixrador.leafscope"])
class TripsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dongle = LeafDongle(SimCar())
    private var controller: ActivityController<MainActivity>? = null
    private val a get() = controller!!.get()
    private var lat = 47.6

    @Before
    fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
    )

    @After
    fun tearDown() {
        controller?.destroy()
        dongle.close()
    }

    private fun start() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) { a.findViewById<View>(id)!!.performClick(); idle() }
    private fun bytes() = SeriesStore(app).totalBytes()

    // Waits (real time, the clock standing still) for the link thread's work to come back.
    private fun await(what: String, cond: () -> Boolean) {
        repeat(2_000) { idle(); if (cond()) return; Thread.sleep(5) }
        throw AssertionError("no $what\n" + SessionLog.tail(20))
    }

    // The car moves north at [mps] for [seconds] in clock steps of [stepMs], with a GPS fix each
    // step unless [gps] is off; a poll the step starts is awaited (briefly when none is due).
    private fun drive(seconds: Int, mps: Double, gps: Boolean = true, stepMs: Long = 1_200) {
        dongle.car.driving = mps > 0
        repeat((seconds * 1000 / stepMs).toInt()) {
            lat += mps * stepMs / 1000 / 111_195.0
            if (gps) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = -122.33; speed = mps.toFloat()
                    // The shadow spaces updates by minTime on the fix's own clock.
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            val before = bytes()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            for (i in 0 until 50) { Thread.sleep(3); idle(); if (bytes() > before) break }
            Thread.sleep(3)
            idle()
        }
    }

    // Parked polls come a minute apart, so the car is seen driving only after two of them.
    private fun connectAndDrive(gps: Boolean) {
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("SPP", dongle.attachSpp().address, "OBDII"))
        start()
        await("first poll") { bytes() > 0 }
        drive(120, 25.0, gps, stepMs = 10_000)
        drive(60, 25.0, gps)
        drive(120, 0.0, gps)   // a two-minute stop inside the trip
        drive(150, 25.0, gps)
    }

    private fun openTrip(): TripRecord {
        click(R.id.rowTrips)
        val rows = a.findViewById<LinearLayout>(R.id.llTrips)!!
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).performClick()
        idle()
        return TripStore(app).all().single()
    }

    @Test
    fun driveWithStopMakesOneTripWithRouteStillListedAfterRestart() {
        connectAndDrive(gps = true)
        drive(600, 0.0, stepMs = 10_000)   // the long stop after it closes the trip
        val t = openTrip()
        assertTrue("${t.distanceMi}", t.distanceMi!! in 2.5..4.5)
        assertTrue(t.durationMs > 5 * 60_000)
        val stats = text(R.id.tvTripDetailStats)
        assertTrue(stats, stats.contains("(${"%.1f".format(Locale.US, t.socUsed)}% used)"))
        assertTrue(stats, stats.contains("${"%.1f".format(Locale.US, t.distanceMi)} mi"))
        val line = a.findViewById<MapView>(R.id.mapTrip)!!.overlays.filterIsInstance<Polyline>().single()
        assertEquals(t.route.size, line.actualPoints.size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvTripRouteNote)!!.visibility)
        await("charts") { a.findViewById<LineChartView>(R.id.chartTripSoc)!!.points.size > 10 }
        click(R.id.btnTripDetailBack)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llTrips)!!.visibility)
        controller!!.destroy()
        start()
        click(R.id.rowTrips)
        assertEquals(1, a.findViewById<LinearLayout>(R.id.llTrips)!!.childCount)
        assertTrue(text(R.id.tvTripsSummary).startsWith("1 trip · ${"%.1f".format(Locale.US, t.distanceMi)} mi"))
    }

    @Test
    fun driveWithoutGpsIsFlushedOnDisconnectAndShowsTheNoRouteNote() {
        connectAndDrive(gps = false)
        click(R.id.rowSettings)
        click(R.id.btnDisconnect)
        click(R.id.btnBackDevices)
        val t = openTrip()
        assertNull(t.distanceMi)
        assertTrue(text(R.id.tvTripsSummary).startsWith("1 trip · -- mi · "))
        assertTrue(t.socUsed > 3)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mapTrip)!!.visibility)
        assertEquals("No route: no GPS fixes were recorded on this trip", text(R.id.tvTripRouteNote))
    }

    private fun turn(qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        controller!!.configurationChange()
    }

    @Test
    fun turningThePhoneWhileDrivingKeepsTheLinkTheCarStateAndOneWholeTrip() {
        val d = dongle.attachBle(name = "IOS-Vlink")
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("BLE", d.address, "IOS-Vlink"))
        start()
        await("first poll") { bytes() > 0 }
        drive(120, 25.0, gps = false, stepMs = 10_000)
        drive(60, 25.0, gps = false)
        val before = a
        repeat(2) {
            turn("+land")
            assertEquals("Driving", text(R.id.tvCarStatusPill))
            drive(5, 25.0, gps = false)
            turn("+port")
            assertTrue(a.findViewById<View>(R.id.rowTrips) != null)
        }
        drive(120, 25.0, gps = false)
        drive(600, 0.0, gps = false, stepMs = 10_000)
        assertTrue(before === a)
        assertEquals("Connected to IOS-Vlink", text(R.id.headerStatus))
        assertEquals(1, shadowOf(d).bluetoothGatts.size)
        val t = TripStore(app).all().single()
        assertTrue(t.durationMs > 5 * 60_000)
    }

    private fun s(sec: Int, soc: Double, driving: Boolean = true, lat: Double? = null) = SeriesSample(
        sec * 1000L, socPct = soc, ahr = 50.0, lat = lat, lon = lat?.let { -122.0 },
        state = if (driving) CarState.DRIVING else CarState.PARKED,
    )

    @Test
    fun stopsUpToThreeMinutesMergeAndShortOrFlatRunsAreDropped() {
        val tracker = TripTracker()
        // 2 min driving, a stop, 1 min driving: the stop stays inside, and the trip closes only
        // with the first sample more than 3 minutes after the last driving one.
        val run = (0..120 step 10).map { s(it, 80 - it / 60.0) } + s(200, 78.0, driving = false) +
            (290..350 step 10).map { s(it, 78 - (it - 290) / 60.0) } + s(530, 77.0, driving = false)
        assertEquals(emptyList<TripRecord>(), run.mapNotNull(tracker::feed))
        val trip = tracker.feed(s(531, 77.0, driving = false))!!
        assertEquals(listOf(0L, 350_000L), listOf(trip.startMs, trip.endMs))
        assertEquals(22, trip.sampleCount)
        assertEquals(3.0, trip.socUsed, 1e-9)
        // Under a minute, or too little SOC drop without 0.15 mi of route, is no trip.
        assertEquals(0, TripTracker.segment(listOf(s(0, 80.0), s(50, 78.0))).size)
        assertEquals(0, TripTracker.segment(listOf(s(0, 80.0), s(60, 79.9))).size)
        assertEquals(1, TripTracker.segment(listOf(s(0, 80.0, lat = 47.0), s(60, 79.9, lat = 47.0 + 2 * MI))).size)
    }

    @Test
    fun routeDistanceSkipsGpsJumpsAndHoles() {
        fun fix(sec: Int, tenths: Int) = s(sec, 80.0, lat = 47.0 + tenths * MI)
        assertEquals(0.2, TripTracker.routeDistanceMi(listOf(fix(0, 0), s(5, 80.0), fix(10, 1), fix(70, 2)))!!, 1e-3)
        // 5 mi in 10 s is a GPS jump and a 61 s leg a hole: only the last leg counts.
        assertEquals(0.1, TripTracker.routeDistanceMi(listOf(fix(0, 0), fix(10, 50), fix(71, 51), fix(81, 52)))!!, 1e-3)
        assertNull(TripTracker.routeDistanceMi(listOf(fix(0, 0), fix(10, 50))))
        assertNull(TripTracker.routeDistanceMi(listOf(fix(0, 0), s(10, 80.0))))
    }

    companion object {
        // A tenth of a mile in latitude on the haversine's sphere.
        const val MI = 0.1 / 69.0933
    }
}
