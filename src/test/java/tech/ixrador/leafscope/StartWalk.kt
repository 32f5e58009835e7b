package tech.ixrador.leafscope

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start as it runs here: MainActivity under Robolectric, walking every screen and
 * leaving a PNG and the visible text of each under target/walk/. Not a test (no assertions): run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class StartWalk {
    private val out = File(System.getProperty("walk.dir") ?: "target/walk").apply { mkdirs() }

    @Test
    fun walk() {
        val app = RuntimeEnvironment.getApplication()
        // A stored reading, as a previous drive would have left it.
        AppPrefs(app).saveSnapshot(
            CarSnapshot(
                timestampMs = System.currentTimeMillis() - 20 * 60_000L, socPct = 62.5, sohPct = 84.0,
                ahr = 27.2, hxPct = 51.0, packVolts = 381.0, aux12vMv = 12_600,
                cellsMv = List(96) { if (it == 73) 3890 else 3960 }, tempsC = listOf(21.0, 22.0, null, 21.5),
            )
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        fun shoot(name: String) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(out, "$name.txt").writeText(visibleText(root).joinToString("\n"))
        }
        fun open(id: Int) = activity.findViewById<View>(id)!!.performClick()

        shoot("home")
        for ((name, row, back) in listOf(
            Triple("battery", R.id.rowBattery, R.id.btnBackBattery),
            Triple("charges", R.id.rowCharging, R.id.btnBackCharges),
            Triple("trips", R.id.rowTrips, R.id.btnBackTrips),
            Triple("service", R.id.rowService, R.id.btnBackService),
            Triple("devices", R.id.rowSettings, R.id.btnBackDevices),
            Triple("map", R.id.qaCharger, R.id.btnMapBack),
        )) {
            open(row)
            shoot(name)
            open(back)
        }
        RuntimeEnvironment.setQualifiers("+land")
        activity = controller.recreate().get()
        shoot("home_land")
    }

    private fun visibleText(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
