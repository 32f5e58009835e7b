/*
 * Keeps history records as text lines in a file under the app's files directory and decodes the
 * whole file through HistoryLog on every read. All public methods lock the same instance, so an
 * append never interleaves with a read.
 */
package tech.ixrador.leafscope

import android.content.Context
import java.io.File

/**
 * Append-only on-device history of [HistoryRecord]s, one encoded line per
 * appended record.
 */
class HistoryStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)

    @Synchronized
    fun all(): List<HistoryRecord> {
        if (!file.exists()) return emptyList()
        return try {
            HistoryLog.decode(file.readText())
        } catch (_: Exception) {
            // Any read or decode failure gives an empty history instead of an error.
            emptyList()
        }
    }

    @Synchronized
    fun append(record: HistoryRecord) {
        try {
            file.appendText(HistoryLog.encode(listOf(record)) + "\n")
        } catch (e: Exception) {
            // A failed append is only logged, so that record is dropped.
            SessionLog.note("history append failed: ${e.message}")
        }
    }

    /** Latest record timestamp, if any. */
    @Synchronized
    fun lastTimestampMs(): Long? = all().maxOfOrNull { it.timestampMs }

    companion object {
        private const val FILE_NAME = "history.log"
    }
}
