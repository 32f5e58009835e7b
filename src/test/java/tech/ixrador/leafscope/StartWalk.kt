package tech.ixrador.leafscope

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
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
import tech.ixrador.leafscope.stubs.SimCar
import tech.ixrador.leafscope.stubs.SimDtc
import java.io.File

/**
 * The app's start as it runs here: MainActivity under Robolectric with the stand-ins from stubs/
 * (the ELM327 dongle with a LEAF behind it, the NREL and 3D-pack servers), walking every screen
 * and leaving a PNG and the visible text of each under target/walk/. Not a test (no assertions):
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class StartWalk {
    private val out = File(System.getProperty("walk.dir") ?: "target/walk").apply { mkdirs() }

    @Test
    fun walk() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // No network: osmdroid fetches no tiles (offline tiles stay blank).
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val server = LocalServer()
        NrelStations().addTo(server)
        System.setProperty(NrelStations.PROPERTY, server.start().baseUrl)

        // The car: SOC 62.5 %, 27.2 Ah, cell #74 lowest at 3890 mV, two current and one history
        // battery code, one pending OBD code.
        val dongle = LeafDongle(SimCar())
        dongle.car.lbcDtcs = listOf(SimDtc("P0A7F", 0x09), SimDtc("P0AA6", 0x08), SimDtc("P3196", 0x20))
        dongle.car.obdPending = listOf("P0562")
        val obd = dongle.attachSpp()
        dongle.attachBle()
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("SPP", obd.address, obd.name))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        fun tv(id: Int) = activity.findViewById<TextView>(id)?.text?.toString() ?: ""
        fun settle(cond: () -> Boolean) {
            repeat(2_000) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(5) }
        }
        fun shoot(name: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "$name.txt").writeText(visibleText(root).joinToString("\n"))
        }
        fun open(id: Int) = activity.findViewById<View>(id)!!.performClick()

        // The remembered dongle connects on start; the first poll fills home.
        settle { tv(R.id.tvHomeStale) == "Read just now" }
        shoot("home")

        open(R.id.rowBattery)
        shoot("battery")
        open(R.id.btnBackBattery)

        open(R.id.rowCharging)
        shoot("charges")
        open(R.id.btnBackCharges)

        open(R.id.rowTrips)
        shoot("trips")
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

        RuntimeEnvironment.setQualifiers("+land")
        activity = controller.recreate().get()
        settle { tv(R.id.headerStatus) == "Connected to OBDII" }
        shoot("home_land")

        controller.destroy()
        dongle.close()
        System.clearProperty(NrelStations.PROPERTY)
        server.stop()
    }

    private fun visibleText(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
