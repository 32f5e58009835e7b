/*
 * Drives MainActivity under Robolectric against a LeafDongle wrapping a SimCar, covering scanning,
 * connecting, connect failures, reconnecting, polling and giving up. Each test may save a
 * remembered dongle, builds the activity through start, then waits for the header text that the
 * link thread's results produce on the main looper. await only runs queued main-looper work while
 * real time passes. stepUntil and advance also move Robolectric's clock, so timed polls and
 * reconnect delays fire. tearDown destroys the activity and any built service, then closes the
 * dongle.
 */
package tech.ixrador.leafscope

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.SimCar
import java.time.Duration

/** J3–J7 through MainActivity, with the stand-in dongle and car. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * Both Bluetooth permissions are granted to the application before any activity is built, so
     * every test starts with scanning and connecting allowed.
     */
    private val app = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT) }
    private val dongle = LeafDongle(SimCar())
    /**
     * Null until start or a test builds them; tearDown uses safe calls, so a test that never
     * builds one still tears down.
     */
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<ConnectionService>? = null
    /**
     * Throws if read before start, since activity is null until then.
     */
    private val a get() = activity!!.get()
    /**
     * Re-read on every access, so the failure messages in await and stepUntil show the header as
     * it was when they gave up.
     */
    private val header get() = text(R.id.headerStatus)

    @After
    fun tearDown() {
        activity?.destroy()
        service?.destroy() // its instance is static
        dongle.close()
    }

    /**
     * With a device, its kind, address and name are saved as the remembered dongle before the
     * activity exists, so the activity finds them on start; kind must then be non-null or the !!
     * throws. Without a device nothing is saved here.
     */
    private fun start(kind: String? = null, d: BluetoothDevice? = null) {
        if (d != null) AppPrefs(app).saveDongle(AppPrefs.DongleInfo(kind!!, d.address, d.name))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    /**
     * One string per child, in order; every child must be a TextView or the cast throws.
     */
    private fun rows(id: Int) = a.findViewById<LinearLayout>(id)!!.let { l -> List(l.childCount) { (l.getChildAt(it) as TextView).text.toString() } }
    /**
     * Idling after the click runs the work it posted, so views read next reflect it.
     */
    private fun click(id: Int) { a.findViewById<View>(id)!!.performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the main looper's clock forward by ms, running each delayed message that falls due in
     * that span.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Counts every stored series sample, which the tests read as the number of polls completed so
     * far.
     */
    private fun samples() = SeriesStore(app).all().size
    /**
     * Each call consumes the next recorded service stop and throws if none was recorded.
     */
    private fun stopped() = shadowOf(app).nextStoppedService.component!!.className

    // The link thread's work comes back through the main looper, the clock standing still.
    private fun await(what: String, cond: () -> Boolean) {
        // At most 2,000 rounds of idle-then-check with 5 ms real sleeps between them, about 10 s
        // of wall time, while the looper clock never moves.
        repeat(2_000) { idle(); if (cond()) return; Thread.sleep(5) }
        throw AssertionError("no $what; header: $header")
    }

    // Clock steps, each with time for the quick work it starts, until [cond] holds.
    private fun stepUntil(stepMs: Long, cond: () -> Boolean) {
        // At most 200 steps: 240 s of clock at 1,200 ms steps, 200 minutes at 60,000 ms steps.
        // After each step three short sleeps and idles let the link thread answer and post back.
        repeat(200) { advance(stepMs); repeat(3) { Thread.sleep(5); idle() }; if (cond()) return }
        throw AssertionError("not reached; header: $header")
    }

    @Test
    fun scanListsDonglesAndATapRemembersAndConnects() {
        dongle.attachSpp()
        dongle.attachBle()
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
        // The shadow LE scanner reports a device the dongle does not know at -80 dBm, so each BLE
        // list gets one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(ScanResult(other, null, -80, 0L))
        start()
        click(R.id.rowSettings)
        // Before any scan the device list holds only the paired SPP device.
        assertEquals(listOf("OBDII · 00:1D:A5:68:98:8B"), rows(R.id.deviceList))
        click(R.id.btnScanBle)
        assertEquals(listOf("VEEPEAK · -58 dBm"), rows(R.id.bleKnownList))
        assertEquals(listOf("11:22:33:44:55:66 · -80 dBm"), rows(R.id.bleOtherList))
        // Tapping a known BLE row both saves it as the dongle and starts a connect, with no
        // separate connect button.
        a.findViewById<LinearLayout>(R.id.bleKnownList)!!.getChildAt(0).performClick()
        assertEquals(AppPrefs.DongleInfo("BLE", "8C:DE:52:12:34:56", "VEEPEAK"), AppPrefs(app).dongle())
        await("connection") { header == "Connected to VEEPEAK" }
        assertEquals("VEEPEAK · BLE 8C:DE:52:12:34:56\nConnected to VEEPEAK", text(R.id.tvDongleInfo))
    }

    @Test
    fun rememberedDongleConnectsOnStartWithTheServiceInTheForeground() {
        start("SPP", dongle.attachSpp())
        await("connection") { header == "Connected to OBDII" }
        // Each nextStartedService call takes the next recorded start intent, so the service built
        // next receives a later one than the one checked here.
        assertEquals("Connecting…", shadowOf(app).nextStartedService.getStringExtra("text"))
        // Robolectric does not create started services by itself; building this one lets its
        // foreground notification be read.
        service = Robolectric.buildService(ConnectionService::class.java, shadowOf(app).nextStartedService).create()
        val n = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Connected to OBDII", n.extras.getString(Notification.EXTRA_TEXT))
        // The notification's tap intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun silentCarShowsLastErrorAndReconnectRetries() {
        dongle.car.silent = true
        start("SPP", dongle.attachSpp())
        await("failure") { header.startsWith("OBDII: ") }
        assertEquals("OBDII: The battery controller didn't answer (car awake? adapter seated?) — see log", header)
        // The failed connect leaves ConnectionService stopped.
        assertEquals(ConnectionService::class.java.name, stopped())
        // Clearing silent before the tap means the retry reaches a car that answers.
        dongle.car.silent = false
        click(R.id.btnHomeReconnect)
        await("connection") { header == "Connected to OBDII" }
    }

    @Test
    fun reconnectTappedWhileABleConnectIsInFlightEndsConnected() {
        start()
        // Saved after start, so the activity found no dongle on start and only the reconnect taps
        // connect to this one.
        AppPrefs(app).saveDongle(AppPrefs.DongleInfo("BLE", dongle.attachBle(name = "IOS-Vlink").address, "IOS-Vlink"))
        click(R.id.btnHomeReconnect)
        // A connect takes over half a second (ATZ), so the first attempt is still in flight.
        click(R.id.btnHomeReconnect)
        await("connection") { header == "Connected to IOS-Vlink" }
    }

    @Test
    fun aBleLinkThatDropsWhileOpeningFailsAsDropped() {
        dongle.dropsOnMtuRequest = true
        start("BLE", dongle.attachBle())
        await("failure") { header.startsWith("VEEPEAK: ") }
        assertEquals("VEEPEAK: connect/init failed: BLE link dropped while opening", header)
    }

    @Test
    fun reconnectRightAfterDisconnectStartsTheServiceAgain() {
        start("SPP", dongle.attachSpp())
        await("connection") { header == "Connected to OBDII" }
        service = Robolectric.buildService(ConnectionService::class.java, shadowOf(app).nextStartedService).create()
        // Cleared so the check after the reconnect tap sees only the start that tap makes.
        shadowOf(app).clearStartedServices()
        click(R.id.rowSettings)
        click(R.id.btnDisconnect)
        // The stopped service's onDestroy has not run yet.
        click(R.id.btnDevicesReconnect)
        // The safe call turns a missing start into a failed assertion instead of a
        // NullPointerException.
        assertEquals("Connecting…", shadowOf(app).nextStartedService?.getStringExtra("text"))
        await("connection") { header == "Connected to OBDII" }
    }

    @Test
    fun disconnectEndsTheSessionAndForgetClearsTheDongle() {
        start("SPP", dongle.attachSpp())
        await("first poll") { samples() == 1 }
        click(R.id.rowSettings)
        click(R.id.btnDisconnect)
        assertEquals("Not connected · OBDII", header)
        assertEquals(ConnectionService::class.java.name, stopped())
        // Two minutes of clock after disconnect add no sample, so polling stopped with the
        // session.
        advance(120_000)
        assertEquals(1, samples())
        click(R.id.btnForgetDongle)
        assertNull(AppPrefs(app).dongle())
        assertEquals("No dongle", header)
    }

    @Test
    fun pollFillsHomeAndBatteryAndGrowsSeriesAndHistory() {
        start("BLE", dongle.attachBle())
        // The sample is stored on the link thread before home is refreshed on the main one.
        await("first poll on home") { text(R.id.tvHomeSoc) == "62.5%" }
        assertEquals(1, samples())
        assertEquals("Capacity 27.20 Ah", text(R.id.tvHomeAhr))
        click(R.id.rowBattery)
        assertEquals("Capacity 27.20 Ah", text(R.id.tvAhr))
        assertTrue(text(R.id.tvCellSummary).startsWith("Weakest cell #74 at 3890 mV"))
        // Index 73 is cell #74 in the summary's one-based numbering.
        assertEquals(3890, a.findViewById<CellChartView>(R.id.cellChart)!!.cellsMv[73])
        // The battery screen seeds imported records; the poll's own is the live one.
        assertEquals(1, HistoryStore(app).all().count { it.source == HistoryRecord.SOURCE_LIVE })
        // 61 s of clock is enough for the next poll to fall due in this state.
        advance(61_000)
        await("second poll") { samples() == 2 }
    }

    @Test
    fun droppedLinkReconnectsAndPollingResumes() {
        start("SPP", dongle.attachSpp())
        await("first poll") { samples() == 1 }
        // Built without an intent so the notifications it posts while reconnecting can be read.
        service = Robolectric.buildService(ConnectionService::class.java).create()
        dongle.drop()
        // Down after three polls without data, 20 s or more since the last: 3 min at the parked cadence.
        stepUntil(1_200) { header.startsWith("Reconnecting") }
        assertEquals("Reconnecting… (0m ago)", header)
        // The newest posted notification carries the same text as the header.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Reconnecting… (0m ago)", shown.extras.getString(Notification.EXTRA_TEXT))
        dongle.restore()
        // The first attempt is 5 s after the drop was declared, at the next tick.
        advance(ReconnectPolicy.delayBeforeAttemptMs(1) + 1_500)
        await("reconnection") { header == "Connected to OBDII" }
        await("resumed poll") { samples() == 2 }
    }

    @Test
    fun reconnectGivesUpAfterFifteenMinutes() {
        start("SPP", dongle.attachSpp())
        await("first poll") { samples() == 1 }
        dongle.drop()
        // Measured on Robolectric's clock, which stepUntil moves.
        val dropped = SystemClock.elapsedRealtime()
        stepUntil(60_000) { header == "Car asleep · OBDII" }
        // Giving up came no sooner than GIVE_UP_MS after the drop.
        assertTrue(SystemClock.elapsedRealtime() - dropped >= ReconnectPolicy.GIVE_UP_MS)
        assertEquals(ConnectionService::class.java.name, stopped())
    }
}
