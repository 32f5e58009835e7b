package tech.ixrador.leafscope

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.LocalServer
import tech.ixrador.leafscope.stubs.NrelStations
import tech.ixrador.leafscope.stubs.PackServer
import tech.ixrador.leafscope.stubs.SimCar
import tech.ixrador.leafscope.stubs.SimDtc
import java.io.File
import java.time.Duration

/**
 * The app's start as it runs here: MainActivity under Robolectric with the stand-ins from stubs/
 * (the ELM327 dongle with a LEAF behind it, the NREL and 3D-pack servers), walking every screen
 * and leaving a PNG and the visible text of each under target/walk/. Not a test (no assertions):
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's classes are instrumented so that their clock is Robolectric's, which the walk moves.
@Config(qualifiers = "w411dp-h860dp-xhdpi", instrumentedPackages = ["tech.ixrador.leafscope"])
class StartWalk {
    private val out = File(System.getProperty("walk.dir") ?: "target/walk").apply { mkdirs() }

    @Test
    fun walk() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's clock starts at the epoch: today's date keeps the history in order.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // No network: osmdroid fetches no tiles (offline tiles stay blank).
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val server = LocalServer()
        NrelStations().addTo(server)
        PackServer().addTo(server)
        System.setProperty(NrelStations.PROPERTY, server.start().baseUrl)
        System.setProperty(PackServer.PROPERTY, server.baseUrl + PackServer.PATH)

        // A past drive with pair #74 about 60 mV under the pack mean under load and a pack test run
        // across it, and two finished trips (one with its GPS route, one without).
        val t0 = System.currentTimeMillis() - 3 * 3_600_000L
        val rest = List(96) { if (it == 73) 3890 else 3900 + it * 7 % 13 }
        val load = List(96) { if (it == 73) 3760 else 3780 + it * 7 % 13 * 7 }
        val drive = List(5) { SeriesSample(t0 + it * 60_000L, socPct = 80.0, ahr = 27.2, cellsMv = rest, state = CarState.PARKED) } +
            List(40) {
                SeriesSample(
                    t0 + 300_000L + it * 15_000L, socPct = 80.0 - it * 0.2, ahr = 27.2, packVolts = 370.0, cellsMv = load,
                    lat = 47.60 + it * 0.0015, lon = -122.33 + it * 0.0008, state = CarState.DRIVING,
                )
            }
        val noGps = drive.drop(5).map { it.copy(tsMs = it.tsMs + 3_600_000L, socPct = it.socPct!! - 8.0, lat = null, lon = null) }
        SeriesStore(app).apply { (drive + noGps).forEach(::append) }
        // An earlier charge, logged two days ago.
        AppPrefs(app).addSession(ChargeSessionRecord(t0 - 47 * 3_600_000L, t0 - 46 * 3_600_000L, 35.0, 80.0, 4.6, 0.69, null))
        listOf(drive, noGps).forEach { TripTracker.summarize(it)?.let(TripStore(app)::append) }
        PackTestStore(app).append(
            PackTestEngine(t0 + 300_000L, 80.0, 22).apply { drive.drop(5).forEach { feed(it, null) } }.finish("ended by user")
        )

        // A player playing in the car, with media access granted.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MediaListenerService::class.java).flattenToString(),
        )
        val player = MediaSession(app, "player").controller
        shadowOf(player).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Stand-ins").build()
        )
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(player)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)

        // The car: SOC 62.5 %, 27.2 Ah, cell #74 lowest at 3890 mV, two current and one history
        // battery code, one pending OBD code; it is charging at home.
        val dongle = LeafDongle(SimCar(charging = true))
        dongle.car.lbcDtcs = listOf(SimDtc("P0A7F", 0x09), SimDtc("P0AA6", 0x08), SimDtc("P3196", 0x20))
        dongle.car.obdPending = listOf("P0562")
        val obd = dongle.attachSpp()
        dongle.attachBle()
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("SPP", obd.address, obd.name))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        fun tv(id: Int) = activity.findViewById<TextView>(id)?.text?.toString() ?: ""
        // Moves the clock a poll tick at a time, giving the background threads a moment, until
        // [cond] holds (at most 600 ticks).
        fun settle(cond: () -> Boolean) {
            repeat(600) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
                repeat(4) { Thread.sleep(4); shadowOf(Looper.getMainLooper()).idle() }
                if (cond()) return
            }
        }
        fun shoot(name: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "$name.txt").writeText(visibleText(root).joinToString("\n"))
        }
        // A home row opens its screen after the hero's turn, which idling the looper plays through.
        fun open(id: Int) { activity.findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        fun scrollTo(id: Int) = activity.findViewById<View>(id)!!.let { (it.parent.parent as ScrollView).scrollTo(0, it.top) }

        // The remembered dongle connects on start; polls fill home while the car charges.
        settle { tv(R.id.tvHomeCharge).contains("kW") }
        shoot("home")

        open(R.id.rowBattery)
        settle { tv(R.id.tvChargeNowEta) != "Time left --" && tv(R.id.tvHistorySummary) != "Working out the history…" }
        shoot("battery")
        scrollTo(R.id.chartHistorySpread)
        shoot("battery_history")
        open(R.id.btnStartPackTest)
        scrollTo(R.id.llInsights)
        shoot("battery_packtest")
        open(R.id.btnEndPackTest)
        open(R.id.btnBackBattery)

        open(R.id.rowCharging)
        shoot("charges")
        activity.findViewById<LinearLayout>(R.id.llChargeSessions)!!.getChildAt(0).performClick()
        shoot("charge_detail")
        open(R.id.btnBackCharges)

        open(R.id.rowTrips)
        shoot("trips")
        // Newest first: row 1 is the trip with its route, row 0 the one without GPS.
        activity.findViewById<LinearLayout>(R.id.llTrips)!!.getChildAt(1).performClick()
        settle { activity.findViewById<LineChartView>(R.id.chartTripSoc)!!.points.isNotEmpty() }
        shoot("trip_detail")
        open(R.id.btnTripDetailBack)
        activity.findViewById<LinearLayout>(R.id.llTrips)!!.getChildAt(0).performClick()
        shoot("trip_noroute")
        open(R.id.btnBackTrips)

        open(R.id.rowService)
        settle { !tv(R.id.tvAnalyticsSummary).startsWith("Working") }
        activity.findViewById<EditText>(R.id.etNrelKey)!!.setText("  my-nrel-key ")
        open(R.id.btnSaveSettings)
        open(R.id.btnReadDtc)
        settle { tv(R.id.tvDtcResults).startsWith("Battery controller") }
        shoot("service")
        open(R.id.btnBackService)

        open(R.id.rowSettings)
        open(R.id.btnScanBle)
        shoot("devices")
        open(R.id.btnBackDevices)

        open(R.id.qaCharger)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.52; longitude = -122.68 }
        )
        settle { tv(R.id.tvMapStatus).let { !it.startsWith("Waiting") && !it.startsWith("Looking") } }
        shoot("map")
        open(R.id.btnFilterFast)
        activity.findViewById<LinearLayout>(R.id.llMapStations)!!.getChildAt(0)?.performClick()
        shoot("map_detail")
        open(R.id.btnMapBack)

        // The phone turned: the activity takes it and shows the car view.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        settle { tv(R.id.tvCarChargeFinish).startsWith("Full at") }
        shoot("home_land")
        open(R.id.btnVolUp)
        open(R.id.btnMediaPlayPause)
        shoot("home_land_media")
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()

        // The 3D hero: switch it on, download the pack from the stand-in server, back home.
        open(R.id.rowService)
        open(R.id.swHero3d)
        open(R.id.btnSaveSettings)
        open(R.id.btnHero3dPack)
        settle { tv(R.id.tvHero3dState).startsWith("Ready") }
        shoot("service_pack")
        open(R.id.btnBackService)
        settle { !AppPrefs(app).hero3dAttempt }
        shoot("home_3d")

        controller.destroy()
        dongle.close()
        System.clearProperty(NrelStations.PROPERTY)
        System.clearProperty(PackServer.PROPERTY)
        server.stop()
    }

    private fun visibleText(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
