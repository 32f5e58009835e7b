/*
 * Persists pack test records in an app-private file, appending one encoded line per record and
 * decoding the whole file on read. Both methods synchronize on the store instance.
 */
package tech.ixrador.leafscope

import android.content.Context
import java.io.File

class PackTestStore(context: Context) {
    private val file = File(context.filesDir, "packtests.log")

    @Synchronized
    fun all(): List<PackTestRecord> {
        if (!file.exists()) return emptyList()
        return try {
            PackTestLog.decode(file.readText())
        } catch (e: Exception) {
            // A failed read yields no records rather than an error.
            emptyList()
        }
    }

    @Synchronized
    fun append(record: PackTestRecord) {
        try {
            file.appendText(PackTestLog.encode(listOf(record)) + "\n")
        } catch (e: Exception) {
            SessionLog.note("pack test append failed: ${e.message}")
        }
    }
}
