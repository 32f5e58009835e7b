package tech.ixrador.leafscope

import java.io.IOException

/**
 * ELM327 command/response over an [ElmTransport]: each command is sent with a CR and the reply
 * is collected until the adapter's `>` prompt, which marks it ready for the next command.
 * Every command and reply goes to [SessionLog].
 */
class ElmClient {

    private var transport: ElmTransport? = null

    val isConnected: Boolean get() = transport?.isOpen == true

    /** Opens [t] and makes it the link for every later command. */
    fun connect(t: ElmTransport) {
        close()
        t.open()
        transport = t
    }

    /**
     * Sends [cmd] and returns the raw reply (CRs kept, `>` prompt removed), or whatever arrived
     * before [timeoutMs] ran out; a timeout is noted in the log, not thrown, since a partial
     * reply still tells the caller something. Most AT commands answer in well under a second;
     * callers pass longer timeouts for ATZ and multi-frame group reads.
     */
    @Synchronized
    fun command(cmd: String, timeoutMs: Long = 2_000L): String {
        val t = transport ?: throw IOException("ELM not connected")
        // Bytes left over from an earlier timed-out command would be taken for this reply.
        drain(t)
        SessionLog.tx(cmd)
        t.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
        val sb = StringBuilder()
        val buf = ByteArray(256)
        val deadline = System.currentTimeMillis() + timeoutMs
        var prompt = false
        while (!prompt && System.currentTimeMillis() < deadline) {
            // SPP's read blocks until data arrives, so it is only called once bytes are waiting;
            // this keeps the deadline in force on both transports.
            if (t.available() <= 0) {
                if (!t.isOpen) throw IOException("${t.kind} link closed")
                Thread.sleep(POLL_MS)
                continue
            }
            val n = t.read(buf)
            for (i in 0 until n) {
                val c = (buf[i].toInt() and 0xFF).toChar()
                if (c == '>') { prompt = true; break }
                // The adapter may send NUL bytes after a reset; they carry nothing.
                if (c != '\u0000') sb.append(c)
            }
        }
        val reply = sb.toString()
        SessionLog.rx(reply)
        if (!prompt) SessionLog.note("no '>' prompt after $cmd within $timeoutMs ms")
        return reply
    }

    /** Discards any bytes already waiting on the link. */
    private fun drain(t: ElmTransport) {
        val buf = ByteArray(256)
        while (t.available() > 0) {
            if (t.read(buf) <= 0) break
        }
    }

    fun close() {
        transport?.close()
        transport = null
    }

    companion object {
        private const val POLL_MS = 10L
    }
}
