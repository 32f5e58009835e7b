/*
 * Tests ElmClient's command over a scripted ElmTransport. PieceLink starts with a lone ">" already
 * waiting, and on each write appends its scripted pieces to a queue that read hands out one piece
 * per call. The first test shows that pieces split mid-token are joined and that the stale prompt
 * and the final ">" are left out of the reply. The second shows that a reply without a prompt is
 * returned as it stands once the timeout passes, and that a closed link makes command throw
 * IOException.
 */
package tech.ixrador.leafscope

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class ElmClientTest {
    /**
     * A link that answers each write with the given pieces, one piece per read, like BLE
     * notifications; a stale byte is left waiting beforehand.
     */
    private class PieceLink(vararg pieces: String, override var isOpen: Boolean = true) : ElmTransport {
        private val reply = pieces.map { it.toByteArray() }
        /**
         * The leading ">" is the stale byte; the expected reply leaves it out.
         */
        val queue = ArrayDeque(listOf(">".toByteArray()))
        val written = StringBuilder()
        override val label = "test"
        override val kind = "TEST"
        override fun open() {}
        override fun write(data: ByteArray) {
            written.append(String(data))
            // Every write queues the full reply again, so each command gets the same answer.
            queue.addAll(reply)
        }
        /**
         * Reports only the size of the next piece, so each read takes exactly one piece.
         */
        override fun available() = queue.firstOrNull()?.size ?: 0
        override fun read(buf: ByteArray): Int {
            // Throws if the queue is empty; callers are expected to check available first.
            val p = queue.removeFirst()
            p.copyInto(buf)
            return p.size
        }
        override fun close() { isOpen = false }
    }

    @Test
    fun replyIsCollectedAcrossPiecesUpToThePrompt() {
        val link = PieceLink("7BB 10 2", "9 61 01\r7BB 21 00\r", "\r>")
        val elm = ElmClient().apply { connect(link) }
        // The closing ">" is removed while the carriage returns before it are kept.
        assertEquals("7BB 10 29 61 01\r7BB 21 00\r\r", elm.command("2101", 1_000))
        // The command goes out with a carriage return appended.
        assertEquals("2101\r", link.written.toString())
    }

    @Test
    fun timeoutReturnsWhatArrivedAndClosedLinkThrows() {
        val link = PieceLink("SEARCHING...")
        val elm = ElmClient().apply { connect(link) }
        val t0 = System.currentTimeMillis()
        assertEquals("SEARCHING...", elm.command("0100", 200))
        assertTrue(System.currentTimeMillis() - t0 >= 200)
        link.isOpen = false
        assertTrue(runCatching { elm.command("ATZ", 200) }.exceptionOrNull() is IOException)
    }
}
