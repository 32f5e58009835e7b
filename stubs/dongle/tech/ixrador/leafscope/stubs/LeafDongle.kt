// Stand-in for the ELM327 dongle and the Nissan LEAF behind it (a device not available here).
// It speaks the ELM327 AT dialect (echo, linefeeds, spaces, headers, ATSH / ATFCSH / ATFCSM flow
// control, the '>' prompt) and answers CAN requests as ISO-TP frames computed from a SimCar that
// moves with the caller's clock. It attaches through Robolectric's own Bluetooth shadows, so the
// app's SppTransport / BleTransport, ElmClient and LeafSession run over it unchanged:
//  - SPP: the shadow BluetoothSocket; the app's writes are read from getOutputStreamSink.
//  - BLE: a scan result on ShadowBluetoothLeScanner and a ShadowBluetoothGatt offering FFE0/FFE1;
//    replies come back as notifications of at most 20 bytes, as from a real BLE dongle.
// Like a real one it serves one client at a time: a BLE connect while another is up is refused.
// drop() takes the dongle away (link lost, reconnects fail) and restore() brings it back.
// With dropsOnMtuRequest set it goes away when asked for a bigger MTU, as some BLE clones do.
package tech.ixrador.leafscope.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import tech.ixrador.leafscope.BleTransport
import tech.ixrador.leafscope.SppTransport
import tech.ixrador.leafscope.toHex
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class LeafDongle(
    val car: SimCar = SimCar(),
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {
    // ELM327 settings; ATZ, ATD and a power cycle (restore) bring back the power-on defaults.
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var header = "7DF"
    private var fcHeader = ""
    private var fcMode = "0"
    private val line = StringBuilder()
    private var lastMs = clock()

    @Volatile var dropped = false
        private set
    @Volatile var dropsOnMtuRequest = false
    @Volatile private var closed = false
    private var pump: Thread? = null

    private val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    // --- the ELM327 ---------------------------------------------------------------------------

    /** Takes bytes the app wrote and returns the text the adapter sends back for every finished command. */
    @Synchronized
    private fun receive(bytes: ByteArray): String {
        val out = StringBuilder()
        for (b in bytes) {
            val c = (b.toInt() and 0xFF).toChar()
            if (c != '\r') { if (c != '\n') line.append(c); continue }
            val cmd = line.toString(); line.setLength(0)
            // The echo goes out before the command runs, so ATE0 is still echoed itself.
            if (echo) out.append(cmd).append('\r')
            val eol = if (linefeeds) "\r\n" else "\r"
            out.append(run(cmd.replace(" ", "").uppercase()).joinToString(eol)).append(eol).append(eol).append('>')
        }
        return out.toString()
    }

    private fun run(cmd: String): List<String> {
        if (cmd.startsWith("AT")) return listOf(at(cmd.substring(2)))
        if (cmd.isEmpty() || cmd.length % 2 != 0 || cmd.any { Character.digit(it, 16) < 0 }) return listOf("?")
        if (car.silent) return listOf("NO DATA")
        val now = clock()
        car.advance(now - lastMs); lastMs = now
        val rx = RX_OF[header] ?: return listOf("NO DATA")
        val p = car.respond(header, cmd) ?: return listOf("NO DATA")
        var frames = isoTp(p)
        // The ECU sends consecutive frames only after a flow control reaches it: the one set by
        // ATFCSH/ATFCSM 1, or the ELM's default, addressed to the reply id minus 8.
        if (!(fcMode == "1" && fcHeader == header) && rx.toInt(16) - 8 != header.toInt(16)) frames = frames.take(1)
        return frames.map { f ->
            val data = f.toHex(spaced = spaces)
            if (headers) rx + (if (spaces) " " else "") + data else data
        }
    }

    private fun at(a: String): String {
        when {
            a == "Z" -> { defaults(); return "\rELM327 v1.5" }
            a == "I" -> return "ELM327 v1.5"
            a == "D" -> defaults()
            a == "RV" -> return "%.1fV".format(car.aux12vMv / 1000.0)
            a.length == 2 && a[1] in "01" -> when (a[0]) {
                'E' -> echo = a[1] == '1'
                'L' -> linefeeds = a[1] == '1'
                'S' -> spaces = a[1] == '1'
                'H' -> headers = a[1] == '1'
            }
            a.startsWith("SH") -> header = a.substring(2).takeLast(3)
            a.startsWith("FCSH") -> fcHeader = a.substring(4).takeLast(3)
            a.startsWith("FCSM") -> fcMode = a.substring(4)
        }
        return "OK"
    }

    private fun defaults() {
        echo = true; linefeeds = false; spaces = true; headers = false
        header = "7DF"; fcHeader = ""; fcMode = "0"
    }

    // --- Bluetooth ----------------------------------------------------------------------------

    /** The app's SPP input: replies queued by the dongle (see attachSpp for why not the pipe). */
    private class ReplyStream : InputStream() {
        val q = LinkedBlockingQueue<Byte>()
        @Volatile var closed = false
        override fun available() = q.size
        override fun read(): Int {
            while (true) {
                q.poll(10, TimeUnit.MILLISECONDS)?.let { return it.toInt() and 0xFF }
                if (closed) return -1
            }
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            val first = read()
            if (first < 0) return -1
            b[off] = first.toByte()
            var n = 1
            while (n < len) { b[off + n] = q.poll() ?: break; n++ }
            return n
        }
        override fun close() { closed = true }
    }

    private class SppLink(val socket: BluetoothSocket, val input: ReplyStream, val sink: PipedInputStream)
    private class BleLink(val gatt: BluetoothGatt, val ch: BluetoothGattCharacteristic, val app: BluetoothGattCallback) {
        @Volatile var connected = true
    }

    private var sppDevice: BluetoothDevice? = null
    @Volatile private var spare: SppLink? = null
    @Volatile private var live: SppLink? = null
    @Volatile private var ble: BleLink? = null
    private val bleWrites = LinkedBlockingQueue<Pair<BleLink, ByteArray>>()

    /**
     * Makes a paired classic dongle at [address] and serves SPP sockets to it. The shadow hands
     * out one static socket that stays closed once closed, so the dongle arms a fresh one each
     * time the app connects one. The app's input side is a queue, not the shadow's
     * PipedInputStream: a pipe refuses writes ("Read end dead") once the thread that last read
     * it has ended, and the app reads from whichever worker thread runs its session.
     */
    fun attachSpp(address: String = "00:1D:A5:68:98:8B", name: String = "OBDII"): BluetoothDevice {
        val d = adapter.getRemoteDevice(address)
        shadowOf(d).setName(name)
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices((adapter.bondedDevices ?: emptySet()) + d)
        sppDevice = d
        armSocket()
        startPump()
        return d
    }

    @Synchronized
    private fun armSocket() {
        ShadowBluetoothDevice.reset()   // clears only the static socket, so the next create is fresh
        val s = sppDevice!!.createRfcommSocketToServiceRecord(SppTransport.SPP_UUID)
        val sh = Shadow.extract<ShadowBluetoothSocket>(s)
        val input = ReplyStream()
        ReflectionHelpers.setField(sh, "inputStream", input)
        if (dropped) {
            // Out of reach: connect() fails the way Android reports a dongle that isn't there.
            sh.setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            s.close()
        }
        spare = SppLink(s, input, sh.outputStreamSink)
    }

    /** Makes a BLE dongle at [address] that a scan finds (FFE0 advertised) and that GATT connects to. */
    fun attachBle(address: String = "8C:DE:52:12:34:56", name: String = "VEEPEAK", rssi: Int = -58): BluetoothDevice {
        val d = adapter.getRemoteDevice(address)
        shadowOf(d).setName(name)
        shadowOf(d).setGattConnectionInterceptor { g -> onGatt(g, address) }
        // Advertisement: flags, complete 16-bit service list (FFE0), complete local name.
        val adv = byteArrayOf(2, 1, 6, 3, 3, 0xE0.toByte(), 0xFF.toByte(), (name.length + 1).toByte(), 9) +
            name.toByteArray(Charsets.US_ASCII)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(d, ScanRecord.parseFromBytes(adv), rssi, 0L))
        startPump()
        return d
    }

    private fun onGatt(g: BluetoothGatt, address: String) {
        val sh: ShadowBluetoothGatt = shadowOf(g)
        val app = sh.gattCallback
        // Out of reach, or busy with another phone's connection (a dongle serves one at a time):
        // status 133 (GATT_ERROR) is what Android reports when the peripheral never answers.
        if (dropped || ble?.connected == true) {
            app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        val ch = BluetoothGattCharacteristic(BleTransport.FFE1_CHAR,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        ch.addDescriptor(BluetoothGattDescriptor(BleTransport.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val svc = BluetoothGattService(BleTransport.FFE0_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        svc.addCharacteristic(ch)
        sh.addDiscoverableService(svc)
        sh.allowCharacteristicNotification(ch)
        val link = BleLink(g, ch, app)
        // The shadow answers GATT calls through this callback; it passes everything to the app's
        // and hands each characteristic write to the dongle.
        sh.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) link.connected = false
                app.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
                if (dropsOnMtuRequest) drop() else app.onMtuChanged(gatt, mtu, status)
            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, d, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                bleWrites.add(link to c.value.copyOf())
                app.onCharacteristicWrite(gatt, c, status)
            }
        })
        ble = link
        sh.notifyConnection(address)
    }

    private fun startPump() {
        if (pump != null) return
        pump = Thread({
            while (!closed) if (!pumpOnce()) Thread.sleep(2)
        }, "LeafDongle").apply { isDaemon = true; start() }
    }

    /** One step of the dongle's own thread; false when there was nothing to do. */
    @Synchronized
    private fun pumpOnce(): Boolean {
        spare?.let { if (it.socket.isConnected) { live = it; armSocket() } }
        val l = live
        if (l != null && l.socket.isConnected && l.sink.available() > 0) {
            val buf = ByteArray(l.sink.available())
            val n = l.sink.read(buf)
            val reply = receive(buf.copyOf(n))
            reply.toByteArray(Charsets.US_ASCII).forEach { l.input.q.add(it) }
            return true
        }
        val (link, bytes) = bleWrites.poll() ?: return false
        for (chunk in receive(bytes).toByteArray(Charsets.US_ASCII).asList().chunked(20)) {
            if (!link.connected) break
            link.app.onCharacteristicChanged(link.gatt, link.ch, chunk.toByteArray())
        }
        return true
    }

    /** The dongle goes away (unplugged, out of range): open links drop and new connects fail. */
    @Synchronized
    fun drop() {
        dropped = true
        live?.let { it.socket.close(); it.input.close(); it.sink.close() }
        live = null
        if (sppDevice != null) armSocket()
        ble?.let { shadowOf(it.gatt).notifyDisconnection(it.gatt.device.address) }
        ble = null
    }

    /** The dongle is back, freshly powered: connects succeed again. */
    @Synchronized
    fun restore() {
        dropped = false
        defaults()
        if (sppDevice != null) armSocket()
    }

    /**
     * The dongle goes for good and its thread ends; call at the end of a test. Its links drop
     * first, so work the app still has on them fails at once instead of waiting out timeouts.
     */
    fun close() {
        drop()
        closed = true
        pump?.join(1_000)
    }

    companion object {
        /** Reply id of each ECU the car has, by the request header the app sets with ATSH. */
        private val RX_OF = mapOf("79B" to "7BB", "797" to "79A", "7E0" to "7E8")

        /** ISO-TP frames for [p], padded to 8 bytes with FF as the LEAF's ECUs do. */
        private fun isoTp(p: ByteArray): List<ByteArray> {
            fun pad(b: List<Byte>) = (b + List(8 - b.size) { 0xFF.toByte() }).toByteArray()
            if (p.size <= 7) return listOf(pad(listOf(p.size.toByte()) + p.toList()))
            val frames = mutableListOf(pad(listOf((0x10 or (p.size shr 8)).toByte(), p.size.toByte()) + p.take(6)))
            p.drop(6).chunked(7).forEachIndexed { i, c -> frames += pad(listOf((0x20 or ((i + 1) and 0x0F)).toByte()) + c) }
            return frames
        }
    }
}
