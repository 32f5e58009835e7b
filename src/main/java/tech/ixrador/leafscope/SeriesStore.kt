package tech.ixrador.leafscope

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists the battery time-series to day-rotated binary files and serves
 * range queries over them.
 *
 * Files: files/series/series-YYYYMMDD.bin (one per local day). Records are appended,
 * each delta-encoded against the previous record's timestamp.
 */
class SeriesStore(context: Context) {

    private val dir: File = File(context.filesDir, "series").apply { mkdirs() }
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside synchronized append. Day keys
     * follow the default time zone.
     */
    private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)

    // delta-encoding state: the file being appended to + the ts of its last record
    private var openDay: String? = null
    private var lastTsMs: Long? = null

    /** Append one sample to the correct day file, maintaining the delta base. Synchronized. */
    @Synchronized
    fun append(s: SeriesSample) {
        try {
            val key = dayFmt.format(Date(s.tsMs))
            val f = File(dir, "series-$key.bin")

            // Re-scan when the day changes or no base is known yet. That covers the first append
            // after construction and retries after a failed scan.
            if (openDay != key || lastTsMs == null) {
                // (re)opening the day: base off the existing file's last ts, or start a fresh file
                lastTsMs = scanLastTs(f, s.tsMs)
                openDay = key
            }
            val base = lastTsMs!!

            RandomAccessFile(f, "rw").use { raf ->
                raf.seek(raf.length())
                raf.write(SeriesCodec.encodeRecord(base, s))
            }
            // The base advances only after a successful write, so a failed append leaves the next
            // record deltas against the last record actually written.
            lastTsMs = s.tsMs
        } catch (e: Exception) {
            // A failing sample is dropped and only noted; append never throws.
            SessionLog.note("series append failed: ${e.message}")
        }
    }

    // The base ts for this day file's next record: firstTs if the file is missing/too short
    // (and its header is written), else the last sample's ts, falling back to the header's
    // base ts and then to firstTs.
    private fun scanLastTs(f: File, firstTs: Long): Long {
        // A file under 16 bytes is truncated and restarted with a fresh header anchored at this
        // sample.
        if (!f.exists() || f.length() < SeriesCodec.HEADER_BYTES) {
            // new file — write header anchored at this first sample
            RandomAccessFile(f, "rw").use { raf ->
                raf.setLength(0)
                raf.write(SeriesCodec.header(firstTs))
            }
            return firstTs
        }
        // existing file: find last ts by decoding
        val all = decodeDay(f)
        return all.lastOrNull()?.tsMs
            ?: (try { SeriesCodec.baseTs(f.readBytes()) } catch (_: Exception) { null })
            ?: firstTs
    }

    /** All series day files, oldest first. */
    @Synchronized fun allDays(): List<File> =
        (dir.listFiles { it -> it.name.startsWith("series-") && it.name.endsWith(".bin") } ?: emptyArray())
            .sortedBy { it.name }

    /** Decode one day file; unreadable files yield an empty list. */
    @Synchronized fun decodeDay(f: File): List<SeriesSample> =
        try {
            SeriesCodec.decodeAll(f.readBytes())
        } catch (e: Exception) { SessionLog.note("series read failed for ${f.name}: ${e.message}"); emptyList() }

    /** Every sample from every day, in day order. */
    @Synchronized fun all(): List<SeriesSample> = allDays().flatMap { decodeDay(it) }

    /** Samples within [fromMs, toMs] inclusive. */
    @Synchronized fun range(fromMs: Long, toMs: Long): List<SeriesSample> =
        all().filter { it.tsMs in fromMs..toMs }

    /** The most recent up-to-[maxSamples], oldest first. */
    @Synchronized fun tail(maxSamples: Int): List<SeriesSample> {
        val out = ArrayList<SeriesSample>()
        for (f in allDays().asReversed()) {           // newest day first
            // Prepending each older day keeps the list oldest first.
            out.addAll(0, decodeDay(f))
            if (out.size >= maxSamples) break
        }
        // Whole days are decoded, so the result is trimmed to the newest maxSamples.
        return out.takeLast(maxSamples)
    }

    /** Total bytes across all series day files. */
    @Synchronized fun totalBytes(): Long = allDays().sumOf { it.length() }
}
