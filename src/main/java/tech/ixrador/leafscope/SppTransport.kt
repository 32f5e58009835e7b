/*
 * Wraps a classic Bluetooth RFCOMM link as an ElmTransport. open connects a socket to the SPP
 * service UUID and keeps its input and output streams; write and read go through those streams,
 * and close releases all three. open must succeed before write or read, which otherwise throw
 * IOException.
 */
package tech.ixrador.leafscope

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Classic-Bluetooth (SPP) transport: a serial link to an adapter that speaks SPP.
 * Opens an RFCOMM socket to the well-known SPP UUID.
 */
class SppTransport(private val device: BluetoothDevice) : ElmTransport {
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override val kind = "SPP"
    override val label: String get() = "SPP ${device.address}"
    override val isOpen: Boolean get() = socket?.isConnected == true

    override fun open() {
        // Closing first releases any earlier socket, so reopening does not leave the old
        // connection held.
        close()
        SessionLog.note("Opening SPP socket to ${device.address}")
        @SuppressLint("MissingPermission")
        val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
        // A socket whose connect failed is closed here, since no field holds it yet.
        try {
            s.connect()
        } catch (e: IOException) {
            try { s.close() } catch (_: Exception) {}
            throw e
        }
        // The fields are set only after connect succeeds, so isOpen stays false when open throws.
        socket = s
        input = s.inputStream
        output = s.outputStream
        SessionLog.note("SPP connected")
    }

    override fun write(data: ByteArray) {
        val out = output ?: throw IOException("SPP not connected")
        out.write(data)
        out.flush()
    }
    override fun available(): Int = input?.available() ?: 0
    override fun read(buf: ByteArray): Int {
        val inp = input ?: throw IOException("SPP not connected")
        val n = inp.read(buf)
        // A negative count means end of stream, which is reported as an IOException like other
        // link failures.
        if (n < 0) throw IOException("SPP stream closed (EOF)")
        return n
    }

    override fun close() {
        try { input?.close() } catch (e: Exception) {}
        try { output?.close() } catch (e: Exception) {}
        try { socket?.close() } catch (e: Exception) {}
        // Nulling the fields makes later write and read throw and available return 0.
        input = null; output = null; socket = null
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
