/*
 * Moves raw bytes to and from a BLE dongle over GATT behind the ElmTransport interface. open()
 * connects, discovers services, picks a write/notify characteristic pair, negotiates the MTU and
 * subscribes. At each of those steps it blocks on a fresh CountDownLatch that the GATT callback
 * counts down. Notifications are pushed byte by byte into a concurrent queue, which read() and
 * available() drain, while write() sends data in MTU-sized chunks with one write outstanding at a
 * time. A disconnect callback clears openFlag and releases every pending latch, so no waiter sits
 * out its full timeout.
 */
package tech.ixrador.leafscope

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * BLE GATT transport implementing [ElmTransport].
 *
 * The write and notify characteristics are picked from what the device exposes, in order:
 *
 *   1. FFE0 service, FFE1 char (Veepeak-class), or any write + notify pair inside FFE0
 *   2. FFF0 service, FFF1 / FFF2
 *   3. Nordic UART 6e400001 (RX 6e400002 write / TX 6e400003 notify)
 *   4. Fallback: a write + notify pair from any service other than GAP / GATT
 *
 * GATT operations are issued one at a time, each waiting on its own latch.
 */
class BleTransport(
    private val context: Context,
    private val device: BluetoothDevice
) : ElmTransport {

    /**
     * Filled by enqueue on the GATT callback thread and drained by read on the caller's thread, so
     * a lock-free concurrent queue holds single boxed bytes in arrival order.
     */
    private val rxQueue = ConcurrentLinkedQueue<Byte>()
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    /**
     * Set only at the end of a successful open() and cleared by close() and by a disconnect
     * callback; write() and read() test it to detect a dropped link.
     */
    @Volatile private var openFlag = false
    /** True between the GATT connect and disconnect callbacks; open() checks it before going ready. */
    @Volatile private var linkUp = false
    private var serviceLabel: String = "?"
    /**
     * Starts at 23, the default BLE ATT MTU, and is replaced by whatever onMtuChanged reports;
     * write() derives its chunk size from it.
     */
    @Volatile private var mtu: Int = 23

    // latches to serialise async GATT ops
    @Volatile private var connectLatch: CountDownLatch? = null
    @Volatile private var discoverLatch: CountDownLatch? = null
    @Volatile private var writeLatch: CountDownLatch? = null
    @Volatile private var cccdLatch: CountDownLatch? = null
    @Volatile private var mtuLatch: CountDownLatch? = null

    override val label: String get() = "BLE ${device.address} svc=$serviceLabel mtu=$mtu"
    override val kind: String = "BLE"
    override val isOpen: Boolean get() = openFlag

    /**
     * Each callback only updates state and counts down the latch for the step that open() or
     * write() is waiting on; the safe call skips a latch whose step has not started yet.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            SessionLog.note("BLE state change: status=$status newState=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> { linkUp = true; connectLatch?.countDown() }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    linkUp = false
                    // A drop while open is a mid-session loss; log it and release every waiter.
                    if (openFlag) SessionLog.note("BLE DISCONNECTED mid-session (status=$status)")
                    openFlag = false
                    // Releasing every latch lets open(), enableNotifications() and write() return
                    // at once; they then find linkUp or openFlag false and throw.
                    connectLatch?.countDown(); discoverLatch?.countDown()
                    mtuLatch?.countDown(); cccdLatch?.countDown(); writeLatch?.countDown()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            SessionLog.note("BLE services discovered (status=$status)")
            discoverLatch?.countDown()
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // The MTU is stored and the latch released whatever the status, so open() never waits
            // here for longer than it has to.
            mtu = newMtu
            SessionLog.note("BLE MTU negotiated: $newMtu (status=$status)")
            mtuLatch?.countDown()
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Any status releases the latch, so open() continues even if the CCCD write failed.
            cccdLatch?.countDown()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) SessionLog.note("BLE write status=$status")
            writeLatch?.countDown()
        }

        // API 33+ path with value
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) = enqueue(value)

        // legacy path
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // On this path the value is read from the characteristic itself; null becomes an empty
            // array, so nothing is queued.
            enqueue(characteristic.value ?: ByteArray(0))
        }
    }

    /**
     * Appends bytes in order, one queue entry per byte; an empty array adds nothing.
     */
    private fun enqueue(bytes: ByteArray) { for (b in bytes) rxQueue.add(b) }

    @SuppressLint("MissingPermission")
    override fun open() {
        // Calling close() first drops any earlier GATT client and resets the selected
        // characteristics, and clearing the queue throws away bytes left over from a previous
        // session.
        close()
        rxQueue.clear()
        SessionLog.note("Opening BLE GATT to ${device.address}")
        connectLatch = CountDownLatch(1)
        // autoConnect=false: direct connection
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        gatt = g
        // Each latch is created before its request so a fast callback cannot be missed; a
        // disconnect also releases the latch, which the linkUp check below catches.
        if (!connectLatch!!.await(15, TimeUnit.SECONDS))
            throw IOException("BLE connect timed out (dongle awake? car ON?)")
        SessionLog.note("BLE connected; discovering services")

        discoverLatch = CountDownLatch(1)
        // discoverServices returns false when the request cannot be queued, and that case fails at
        // once rather than after the 15 s wait.
        if (!g.discoverServices()) throw IOException("BLE discoverServices failed to start")
        if (!discoverLatch!!.await(15, TimeUnit.SECONDS))
            throw IOException("BLE service discovery timed out")

        selectCharacteristics(g)

        // Ask for a bigger MTU so commands/responses aren't chopped tiny
        mtuLatch = CountDownLatch(1)
        // An MTU failure is not fatal: if the request is accepted but no callback arrives within 3
        // s, open() goes on with the current mtu.
        if (g.requestMtu(512)) mtuLatch!!.await(3, TimeUnit.SECONDS)
        else SessionLog.note("BLE requestMtu refused; staying at MTU $mtu")

        enableNotifications(g)
        // A drop during any step above released its latch early; the link must still be up.
        if (!linkUp) throw IOException("BLE link dropped while opening")
        // openFlag is set last, so write() and read() treat the link as open only once
        // notifications have been subscribed.
        openFlag = true
        SessionLog.note("BLE ready: $label write=${writeChar?.uuid} notify=${notifyChar?.uuid}")
    }

    /** Walk known service profiles, then a generic fallback, to find write+notify. */
    @SuppressLint("MissingPermission")
    private fun selectCharacteristics(g: BluetoothGatt): Boolean {
        // Log every service and its characteristics for diagnosis.
        for (s in g.services) {
            SessionLog.note("BLE svc ${s.uuid}: " +
                s.characteristics.joinToString(", ") { c ->
                    "${shortUuid(c.uuid)}[props=${c.properties}]"
                })
        }

        // Records the pair and the label, then returns true so that each branch can chain it into
        // its if condition and return immediately.
        fun selected(w: BluetoothGattCharacteristic, n: BluetoothGattCharacteristic,
                     svc: String, why: String): Boolean {
            writeChar = w; notifyChar = n; serviceLabel = svc
            SessionLog.note("BLE profile: $why")
            return true
        }

        // 1. FFE0/FFE1 single characteristic both ways
        g.getService(FFE0_SERVICE)?.let { s ->
            val c = s.getCharacteristic(FFE1_CHAR)
            // A single characteristic carries both directions when it has a write property and a
            // notify or indicate property.
            if (c != null && isWritable(c) && isNotifiable(c) && selected(c, c, "FFE0", "FFE0/FFE1 (Veepeak-class)")) return true
            // FFE0 but maybe split chars in this clone
            val n = s.characteristics.firstOrNull { isNotifiable(it) }
            // Otherwise the first notifiable and the first writable characteristic in FFE0 are
            // paired, and these may turn out to be the same characteristic.
            val w = s.characteristics.firstOrNull { isWritable(it) }
            if (n != null && w != null &&
                selected(w, n, "FFE0", "FFE0 pair write=${shortUuid(w.uuid)} notify=${shortUuid(n.uuid)}")) return true
        }

        // 2. FFF0 with FFF1 / FFF2
        g.getService(FFF0_SERVICE)?.let { s ->
            val f1 = s.getCharacteristic(FFF1_CHAR)
            val f2 = s.getCharacteristic(FFF2_CHAR)
            // notify prefers FFF1, write prefers FFF2
            val notify = listOfNotNull(f1, f2).firstOrNull { isNotifiable(it) }
            // Example: with FFF1 notify-only and FFF2 write-only, notify is FFF1 and write is
            // FFF2; with only FFF1 present and having both properties, FFF1 serves both.
            val write = listOfNotNull(f2, f1).firstOrNull { isWritable(it) }
            if (notify != null && write != null &&
                selected(write, notify, "FFF0", "FFF0 write=${shortUuid(write.uuid)} notify=${shortUuid(notify.uuid)}")) return true
        }

        // 3. Nordic UART
        g.getService(NUS_SERVICE)?.let { s ->
            val rx = s.getCharacteristic(NUS_RX_CHAR)
            val tx = s.getCharacteristic(NUS_TX_CHAR)
            if (rx != null && tx != null && isWritable(rx) && isNotifiable(tx) &&
                selected(rx, tx, "NUS", "Nordic UART")) return true
        }

        // 4. Generic fallback: any non-generic service with a notify+write pair
        val generic = setOf(uuid16(0x1800), uuid16(0x1801))  // GAP / GATT
        // GAP (0x1800) and GATT (0x1801) are skipped; the first other service in discovery order
        // that has both a notifiable and a writable characteristic wins.
        for (s in g.services) {
            if (s.uuid in generic) continue
            val notify = s.characteristics.firstOrNull { isNotifiable(it) }
            val write = s.characteristics.firstOrNull { isWritable(it) }
            if (notify != null && write != null &&
                selected(write, notify, shortUuid(s.uuid),
                    "FALLBACK svc=${s.uuid} write=${write.uuid} notify=${notify.uuid}")) return true
        }

        // Nothing is thrown here; notifyChar stays null after close(), so enableNotifications()
        // throws next.
        SessionLog.note("BLE profile: NONE matched")
        return false
    }

    /**
     * True if either write-with-response or write-without-response is set; the two bits are ORed
     * into a mask before the and.
     */
    private fun isWritable(c: BluetoothGattCharacteristic): Boolean =
        c.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

    /**
     * Indicate counts as well, since the CCCD setup below can enable indications instead of
     * notifications.
     */
    private fun isNotifiable(c: BluetoothGattCharacteristic): Boolean =
        c.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun enableNotifications(g: BluetoothGatt) {
        val ch = notifyChar ?: throw IOException("BLE: no notify characteristic selected")

        // A false return is only logged, and the CCCD write below is still attempted.
        if (!g.setCharacteristicNotification(ch, true))
            SessionLog.note("BLE setCharacteristicNotification returned false (continuing)")

        val cccd = ch.getDescriptor(CCCD_UUID)
        if (cccd == null) {
            // Some clones don't expose CCCD; notifications may still flow after subscribe call.
            SessionLog.note("BLE: notify char has no CCCD \u2014 notifications may flow anyway on some clones")
            return
        }
        cccdLatch = CountDownLatch(1)
        // Use INDICATE if notify isn't available but indicate is
        val value = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
            ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE == 0)
            // Notify wins whenever it is supported, and indicate is used only when the
            // characteristic offers indicate without notify. Example: NOTIFY|INDICATE gives the
            // notification value, and INDICATE alone gives the indication value.
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        cccd.value = value
        val started = g.writeDescriptor(cccd)
        SessionLog.note("BLE CCCD write started=$started (${if (value === BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) "notify" else "indicate"})")
        // A timeout and a false started are both ignored; open() continues and relies on its
        // linkUp check.
        cccdLatch!!.await(3, TimeUnit.SECONDS)
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun write(data: ByteArray) {
        val g = gatt ?: throw IOException("BLE not connected")
        val ch = writeChar ?: throw IOException("BLE: no write characteristic")
        if (!openFlag) throw IOException("BLE link is closed")
        // ATT payload is MTU minus the 3-byte header, never below 20
        val chunkSize = max(20, mtu - 3)
        // Write-without-response is preferred when the characteristic offers it; the loop waits on
        // the write callback either way, up to 2 s per chunk.
        ch.writeType =
            if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // Example: an mtu of 185 gives 182-byte chunks, so 400 bytes go out as 182, 182 and 36; at
        // the default mtu of 23 the chunk is 20.
        var off = 0
        while (off < data.size) {
            val len = min(chunkSize, data.size - off)
            ch.value = data.copyOfRange(off, off + len)
            // A fresh latch per chunk means the next chunk is not issued until the previous
            // write's callback arrives or its wait times out.
            writeLatch = CountDownLatch(1)
            if (!g.writeCharacteristic(ch)) throw IOException("BLE write failed to start")
            // A late write callback is logged but doesn't fail the write
            if (!writeLatch!!.await(2, TimeUnit.SECONDS)) {
                SessionLog.note("BLE write callback timeout \u2014 continuing")
            }
            // A disconnect during the wait releases the latch early, and this check turns that
            // into an error instead of sending the later chunks.
            if (!openFlag) throw IOException("BLE disconnected during write")
            off += len
        }
    }

    /**
     * Counts bytes received but not yet read; ConcurrentLinkedQueue.size walks the whole queue, so
     * this costs time in proportion to the backlog.
     */
    override fun available(): Int = rxQueue.size

    /**
     * Never blocks: it copies up to buf.size queued bytes and returns the count, which can be 0
     * while the link is open.
     */
    override fun read(buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val b = rxQueue.poll() ?: break
            buf[n++] = b
        }
        // It throws only when nothing was copied and the link is down, so bytes that arrived
        // before a disconnect can still be drained.
        if (n == 0 && !openFlag) throw IOException("BLE link closed")
        return n
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        openFlag = false
        // Exceptions from disconnect and close are swallowed, so teardown always reaches the field
        // resets; a null gatt, as on the first open(), skips both calls.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
        writeChar = null
        notifyChar = null
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor (0x2902), written to switch
         * notifications or indications on.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // 16-bit base helper
        fun uuid16(v: Int): UUID =
            UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", v))

        /**
         * uuid16 places a 16-bit value into the Bluetooth base UUID, for example 0xFFE0 becomes
         * 0000ffe0-0000-1000-8000-00805f9b34fb; %04x gives lowercase hex, which matches
         * UUID.toString and so makes equality work.
         */
        val FFE0_SERVICE: UUID = uuid16(0xFFE0)
        val FFE1_CHAR: UUID = uuid16(0xFFE1)
        val FFF0_SERVICE: UUID = uuid16(0xFFF0)
        val FFF1_CHAR: UUID = uuid16(0xFFF1)
        val FFF2_CHAR: UUID = uuid16(0xFFF2)
        val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_RX_CHAR: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_TX_CHAR: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

        val KNOWN_SERVICES: List<UUID> = listOf(FFE0_SERVICE, FFF0_SERVICE, NUS_SERVICE)

        // tidy 16-bit uuid for log lines
        fun shortUuid(u: UUID): String {
            val s = u.toString()
            // Reverses uuid16 for base-UUID values, so 0000ffe1-0000-1000-8000-00805f9b34fb
            // becomes FFE1; any other UUID, such as the NUS ones, is returned in full.
            return if (s.startsWith("0000") && s.endsWith("-0000-1000-8000-00805f9b34fb"))
                s.substring(4, 8).uppercase() else s
        }
    }
}
