package tech.ixrador.leafscope

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Session log: sent commands (TX), received responses (RX) and notes, each recorded
 * with a wall-clock timestamp.
 *
 *  - kept in memory (for the in-app log view)
 *  - appended to getExternalFilesDir/logs/leafscope-<timestamp>.log
 *  - registered listeners are notified after every line
 */
object SessionLog {
    private var logFile: File? = null
    private val sb = StringBuilder()
    private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileFmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Creates this session's log file and records the session start. */
    fun init(context: Context) {
        try {
            val dir = File(context.getExternalFilesDir(null), "logs").apply { if (!exists()) mkdirs() }
            logFile = File(dir, "leafscope-${fileFmt.format(Date())}.log")
            add("SYS", "Charge Cat session start. Log file: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            add("SYS", "Could not create log file: ${e.message}")
        }
    }

    @Synchronized
    fun add(tag: String, msg: String) {
        val line = "[" + tsFmt.format(Date()) + "] $tag " + msg
        sb.append(line).append('\n')
        // File errors are swallowed so logging never throws. Before init, or if it failed, lines
        // stay in memory only.
        try { logFile?.appendText(line + "\n") } catch (_: Exception) {}
        // Listeners run on the caller's thread while the lock is held. The copy-on-write list lets
        // them add or remove listeners during this loop.
        for (l in listeners) try { l.invoke() } catch (_: Exception) {}
    }

    fun tx(cmd: String) = add("TX>", cmd)
    /**
     * Bare CRs become newlines and trailing whitespace is dropped. The response starts on its own
     * line.
     */
    fun rx(raw: String) = add("RX<", "\n" + raw.replace("\r", "\n").trimEnd())
    fun note(msg: String) = add("NOTE", msg)

    @Synchronized fun text(): String = sb.toString()
    @Synchronized fun tail(lines: Int): String =
        sb.toString().trimEnd('\n').split('\n').takeLast(lines).joinToString("\n")
    fun file(): File? = logFile

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
}
