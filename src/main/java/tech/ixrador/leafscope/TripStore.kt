package tech.ixrador.leafscope

import android.content.Context
import java.io.File

// Durable trip log in app-private storage; each append adds one encoded line.
class TripStore(context: Context) {
    private val file = File(context.filesDir, "trips.log")

    /**
     * all and append lock the same instance, so a read in this store never overlaps an append.
     */
    @Synchronized
    fun all(): List<TripRecord> {
        if (!file.exists()) return emptyList()
        return try {
            TripLog.decode(file.readText())
        } catch (_: Exception) {
            emptyList() // unreadable store: report no trips, don't crash the UI
        }
    }

    @Synchronized
    fun append(record: TripRecord) {
        try {
            // Each record is encoded on its own line, and the newline keeps the next append
            // separate.
            file.appendText(TripLog.encode(listOf(record)) + "\n")
        } catch (e: Exception) {
            SessionLog.note("trip append failed: ${e.message}")
        }
    }
}
