/*
 * Exercises the service screen through MainActivity, then checks the rules its reports rest on
 * without any screen. Screen tests start an activity with start or openService, click with idling,
 * and use waitFor for results that background work posts back. sharedText follows the share
 * chooser to the text a FileProvider URI streams. Rule tests run LeafSession against a LeafDongle
 * on a worker thread, call DtcCodes directly and build AnalyticsExport JSON. Provider roots are
 * cleared before each test; controllers are destroyed and the dongle closed after.
 */
package tech.ixrador.leafscope

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import tech.ixrador.leafscope.stubs.SimDtc
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The service screen (J18–J22) through MainActivity, then the rules its reports rest on. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreenTest {

    /**
     * A getter, so it is read afresh on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dongle = LeafDongle(SimCar())

    // FileProvider caches its roots in a static map, which outlives each test's own data dirs.
    @Before
    fun forgetProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * Every activity a test builds, so tearDown destroys each one.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        dongle.close()
    }

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    /**
     * Each call starts a new activity, so a second call reads settings back from storage, not from
     * the first activity's views.
     */
    private fun openService(): MainActivity = start().also { it.click(R.id.rowService) }

    // A home row opens its screen after the hero's turn, which idling the looper plays through.
    private fun MainActivity.click(id: Int) { findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun MainActivity.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()

    // Background work posts its result to the main looper; idle it until [done] holds (at most 10 s).
    private fun waitFor(done: () -> Boolean) {
        // At most 1,000 rounds of idle, check and a 10 ms sleep.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    // The chooser's ACTION_SEND and the text of the file it streams, read back through the provider.
    private fun sharedText(a: MainActivity): String {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra, and the !! fails the
        // test if it is absent.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reads the whole streamed file through the activity's content resolver.
        return a.contentResolver.openInputStream(uri)!!.reader().use { it.readText() }
    }

    @Test
    fun settingsSaveTrimmedAndShowAgain() {
        // Stored before the screen opens, so the field shows it is filled from storage.
        AppPrefs(app).nrelApiKey = "old-key"
        val a = openService()
        assertEquals("old-key", a.textOf(R.id.etNrelKey))
        // Spaces around the value; it reads back as "here-123", trimmed.
        a.findViewById<EditText>(R.id.etHereKey)!!.setText("  here-123 ")
        // Emptying the field saves an empty key, read back as "".
        a.findViewById<EditText>(R.id.etNrelKey)!!.setText("")
        a.findViewById<CompoundButton>(R.id.swCarKeepAwake)!!.isChecked = false
        a.findViewById<CompoundButton>(R.id.swHero3d)!!.isChecked = true
        a.click(R.id.btnSaveSettings)
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        val b = openService()
        fun on(id: Int) = b.findViewById<CompoundButton>(id)!!.isChecked
        // The switches are compared as strings so one list holds all four values.
        assertEquals(listOf("here-123", "", "false", "true"),
            listOf(b.textOf(R.id.etHereKey), b.textOf(R.id.etNrelKey), "${on(R.id.swCarKeepAwake)}", "${on(R.id.swHero3d)}"))
    }

    @Test
    fun dtcReadOverTheConnectedDongleListsEachCodeOnceInPlainWords() {
        dongle.car.lbcDtcs = listOf(SimDtc("P0A7F", 0x09), SimDtc("P0AA6", 0x08), SimDtc("P3196", 0x20))
        dongle.car.obdPending = listOf("P0562")
        // Both Bluetooth permissions are needed before the activity connects to the saved dongle.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        AppPrefs(app).saveDongle(dongle.attachSpp().let { AppPrefs.DongleInfo("SPP", it.address, it.name) })
        val a = start()
        waitFor { a.textOf(R.id.headerStatus) == "Connected to OBDII" }
        a.click(R.id.rowService)
        a.click(R.id.btnReadDtc)
        // Waits for the report's first heading, which the read posts once done.
        waitFor { a.textOf(R.id.tvDtcResults).startsWith("Battery controller") }
        val report = a.textOf(R.id.tvDtcResults)
        // Each code appears exactly once in the whole report.
        for (code in listOf("P0A7F", "P0AA6", "P3196", "P0562")) assertEquals(code, 1, Regex(code).findAll(report).count())
        for (words in listOf(
            "  P0A7F — active right now\n    High-voltage battery pack deterioration",
            "  P0AA6 — stored from an earlier fault, not active right now",
            "Older codes from the battery's memory\n  P3196 — failed at some point",
            "Also found on a second check\n  P0562\n    12 V system voltage low",
        )) assertTrue(report, report.contains(words))
    }

    @Test
    fun dtcReadWithoutConnectionSaysSo() {
        val a = openService()
        a.click(R.id.btnReadDtc)
        // With no session the read reports at once, with no waiting.
        assertTrue(a.textOf(R.id.tvDtcResults).startsWith("Not connected"))
    }

    @Test
    fun logIsSavedAndSharedThroughTheProvider() {
        val a = openService()
        SessionLog.note("service test marker")
        a.click(R.id.btnSaveLog)
        // The toast text carries the saved file's path after its prefix.
        val path = ShadowToast.getTextOfLatestToast().toString().removePrefix("Log saved to ")
        assertTrue(File(path).readText().contains("service test marker"))
        a.click(R.id.btnShareLog)
        assertTrue(sharedText(a).contains("service test marker"))
    }

    @Test
    fun analyticsSummaryAndExportedSeries() {
        // Three parked samples with pair 74 10 mV low, then five drive samples with it 50 mV low:
        // each drive sample's spread is 40 mV above the rest median, so all five count as load.
        val t0 = 1_700_000_000_000L
        val series = List(8) { i ->
            val driving = i >= 3
            SeriesSample(
                tsMs = t0 + i * 60_000L, socPct = 60.0, sohPct = 84.0, ahr = 27.2,
                cellsMv = List(96) { p -> if (p == 73) (if (driving) 3850 else 3890) else 3900 },
                state = if (driving) CarState.DRIVING else CarState.PARKED,
            )
        }
        SeriesStore(app).apply { series.forEach { append(it) } }
        // A live record 30 days before t0 with SOH 88.0 gives the summary's "88.0% 30 days ago".
        HistoryStore(app).append(HistoryRecord(t0 - 30 * 86_400_000L, "live", sohLbcPct = 88.0))
        val a = openService()
        // The summary reads "Working" until the background computation posts its result.
        waitFor { !a.textOf(R.id.tvAnalyticsSummary).startsWith("Working") }
        assertEquals(
            "8 samples · 5 driving · 5 under load\n" +
                "Cell spread at rest 10 mV (median) · under load 50 mV max, 50 mV 95th percentile\n" +
                "Weakest pair under load #74, -49.5 mV from the mean\n" +
                "SOH now 84.0% · 88.0% 30 days ago",
            a.textOf(R.id.tvAnalyticsSummary),
        )
        a.click(R.id.btnShareAnalytics)
        val exported = JSONObject(sharedText(a)).getJSONObject("series")
        assertEquals(8, exported.getInt("count"))
        // Timestamps are exported in the order the samples were appended.
        assertEquals(series.map { it.tsMs }, List(8) { exported.getJSONArray("tsMs").getLong(it) })
        // Index 7 is the last sample, one of the driving five.
        assertEquals("DRIVING", exported.getJSONArray("state").getString(7))
    }

    @Test
    fun aboutShowsVersionAndCredit() {
        val a = openService()
        assertEquals("Version 1.0", a.textOf(R.id.tvVersion))
        // The credit text comes from the string resource, not a literal.
        assertEquals(a.getString(R.string.about_model_credit), a.textOf(R.id.tvAboutCredit))
        assertTrue(a.textOf(R.id.tvServiceFooter).startsWith("Charge Cat"))
    }

    // --- rules ---

    @Test
    fun readDtcsDropsHistoryAlreadyListedAndMarksObdDuplicates() {
        // P0A7F is current (not repeated in history), P0AA6 has no failure bit (not listed); the
        // OBD P0A1F repeats the VCM's UDS code, the pending P0562 the stored one.
        dongle.car.lbcDtcs = listOf(SimDtc("P0A7F", 0x09), SimDtc("P3196", 0x20), SimDtc("P0AA6", 0x40))
        dongle.car.vcmDtcs = listOf(SimDtc("P0A1F", 0x08))
        dongle.car.obdStored = listOf("P0A1F", "P0562")
        dongle.car.obdPending = listOf("P0562")
        val device = dongle.attachSpp()
        // Off the test thread, as the app runs it.
        val report = Executors.newSingleThreadExecutor().submit<String> {
            // Connect, read and disconnect run in order on one worker thread; get waits at most 60
            // s and throws if the read takes longer.
            LeafSession(ElmClient()).run { connectAndInit(SppTransport(device)); readDtcs().also { disconnect() } }
        }.get(60, TimeUnit.SECONDS)
        // Counts per code in the report, in the order of the list beside them.
        assertEquals(listOf(1, 1, 0, 1, 1),
            listOf("P0A7F", "P3196", "P0AA6", "P0A1F", "P0562").map { Regex(it).findAll(report).count() })
        // Both duplicates are noted in the session log, not in the report.
        assertEquals(2, Regex("\\(dup of UDS read\\)").findAll(SessionLog.text()).count())
    }

    @Test
    fun dtcStatusWordsPickTheMostUrgentBit() {
        // statusPlain turns a status byte into a phrase; statusText gives the hex value with bit
        // names, as shown for 0x09 below.
        assertEquals("active right now", DtcCodes.statusPlain(0x0D))
        assertEquals("stored from an earlier fault, not active right now", DtcCodes.statusPlain(0x0C))
        assertEquals("logged, with no failure recorded", DtcCodes.statusPlain(0x40))
        assertEquals("active right now (warning light requested)", DtcCodes.statusPlain(0x81))
        assertEquals("0x09 testFailed,confirmedDTC", DtcCodes.statusText(0x09))
    }

    @Test
    fun analyticsExportKeepsEveryChannelParallelToTsMs() {
        // Two samples with channels of different shapes: the first has one temperature and a null
        // cell, the second five temperatures and no cell list.
        val series = listOf(
            SeriesSample(1_000L, socPct = 50.0, tempsC = listOf(20.0), cellsMv = listOf(3900, null)),
            SeriesSample(2_000L, aux12vMv = 12_400, tempsC = listOf(1.0, 2.0, 3.0, 4.0, 5.0)),
        )
        // The other inputs are empty, so only the series object is checked.
        val s = JSONObject(AnalyticsExport.build("1.0", 0L, series, emptyList(), emptyList(), emptyList(), emptyList()))
            .getJSONObject("series")
        // Every array but count has one entry per sample.
        for (key in s.keys()) if (key != "count") assertEquals(key, 2, s.getJSONArray(key).length())
        // A missing socPct is written as null.
        assertEquals("[50,null]", s.getJSONArray("socPct").toString())
        // Each tempsC row holds four values: the first is padded with nulls, the second cut after
        // its fourth.
        assertEquals("[[20,null,null,null],[1,2,3,4]]", s.getJSONArray("tempsC").toString())
        // A null cell is written as 0, and a missing cell list as null.
        assertEquals("[[3900,0],null]", s.getJSONArray("cellsMv").toString())
    }
}
