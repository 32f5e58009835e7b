package tech.ixrador.leafscope

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * The optional, downloadable 3D hero pack: the hero GLB, its IBL and the
 * native engine libraries it renders with, fetched on demand into the app's
 * private files dir.
 *
 * Natives are loaded with `System.load(absolutePath)` from the pack dir, in
 * [LIB_ORDER].
 */
object Hero3dPack {

    /** Pack root directory name inside the app's private files dir. */
    const val DIR_NAME = "hero3d-pack"

    /** Direct pack download; the JVM property leafscope.pack.url overrides it (a local stand-in). */
    const val PACK_URL = "https://packs.example/download/hero3d-pack.zip"

    /** Pack root inside the app's private files dir. */
    fun packDir(context: Context): File = File(context.filesDir, DIR_NAME)

    // ---- pack completeness / integrity ---------------------------------------

    /** Natives load order: the engine before the glTF loader before the
     *  Filament utils JNI. */
    val LIB_ORDER = listOf(
        "libfilament-jni.so",
        "libgltfio-jni.so",
        "libfilament-utils-jni.so",
    )

    const val GLB_NAME = "leaf-hero2.glb"
    const val IBL_NAME = "studio_env_ibl.ktx"

    /** Everything a complete pack contains — the download is all-or-nothing. */
    val REQUIRED_FILES = listOf("pack.json", GLB_NAME, IBL_NAME) + LIB_ORDER

    /** Approximate pack size in bytes. */
    const val PACK_APPROX_BYTES = 5_021_260L

    /** ZIP completeness check over the downloaded archive's entry names.
     *  Returns the missing required entries, empty when complete. */
    fun missingFiles(present: Set<String>): List<String> =
        REQUIRED_FILES.filterNot(present::contains)

    /** `null` when the zip's entry set satisfies the pack; otherwise the
     *  user-facing reason it does not. */
    fun zipProblem(entryNames: Set<String>): String? {
        val missing = missingFiles(entryNames)
        return if (missing.isEmpty()) null
        else "pack zip is missing ${missing.joinToString(", ")}"
    }

    /** A complete pack on disk: every required file present and non-empty. */
    fun isReady(dir: File): Boolean =
        dir.isDirectory && REQUIRED_FILES.all { File(dir, it).let { f -> f.isFile && f.length() > 0 } }

    /** State of the pack as shown to the user. */
    enum class State { NOT_DOWNLOADED, DOWNLOADING, READY, FAILED }

    /**
     * Effective state of the pack, reconciling the persisted state with what is
     * actually on disk: a complete pack is READY regardless of the persisted
     * value; a persisted FAILED is surfaced as FAILED; anything else is
     * NOT_DOWNLOADED.
     */
    fun effectiveState(persisted: String?, dir: File): State = when {
        isReady(dir) -> State.READY
        persisted == "FAILED" -> State.FAILED
        else -> State.NOT_DOWNLOADED
    }

    // ---- natives (explicit-path load) -----------------------------------------

    /** True once the pack's natives are loaded into this process. */
    @Volatile
    var nativesLoaded = false
        private set

    /**
     * Load the pack's natives, in dependency order, from [dir] via
     * `System.load(absolutePath)`. Idempotent. Returns true when all loaded
     * (or were already loaded); false when a file is missing or loading fails.
     */
    @Synchronized
    fun loadNatives(dir: File, note: (String) -> Unit): Boolean {
        if (nativesLoaded) return true
        return try {
            for (lib in LIB_ORDER) {
                val f = File(dir, lib)
                if (!f.isFile) {
                    note("hero3d pack: $lib missing from pack dir — native load aborted")
                    return false
                }
                System.load(f.absolutePath)
                note("hero3d pack: loaded $lib from pack")
            }
            nativesLoaded = true
            true
        } catch (t: Throwable) {
            note("hero3d pack: native load failed ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    // ---- downloader -----------------------------------------------------------

    /**
     * One-at-a-time pack downloader on a background thread. Downloads the zip
     * to a `.part` file, validates its entries, extracts the required files
     * into [packDir] and checks the result with [isReady].
     *
     * Progress is read through [progressPct] / [bytesDone] / [bytesTotal];
     * [onUpdate] fires on state and progress changes.
     */
    class Downloader(
        context: Context,
        private val prefs: AppPrefs,
        private val note: (String) -> Unit,
        /** Fired (off the main thread) on state/progress changes. */
        private val onUpdate: () -> Unit,
    ) {
        private val appContext = context.applicationContext

        @Volatile var running = false
            private set

        /** bytes received so far + the transfer total (-1 = server sent no
         *  Content-Length). */
        @Volatile var bytesDone = 0L
            private set
        @Volatile var bytesTotal = -1L
            private set

        /** 0..100, or -1 when the total is unknown. */
        val progressPct: Int
            get() = if (bytesTotal > 0) (bytesDone * 100 / bytesTotal).toInt().coerceIn(0, 100) else -1

        fun start() {
            if (running) return
            running = true
            bytesDone = 0L
            bytesTotal = -1L
            prefs.hero3dPackState = "DOWNLOADING"
            prefs.hero3dPackError = null
            onUpdate()
            Thread({ run() }, "chargecat-hero3d-pack").start()
        }

        private fun run() {
            val dir = packDir(appContext)
            val part = File(appContext.filesDir, "hero3d-pack.zip.part")
            try {
                val conn = (URL(System.getProperty("leafscope.pack.url") ?: PACK_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    fail("server answered HTTP $code")
                    return
                }
                bytesTotal = conn.contentLengthLong // -1 when unknown
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buf = ByteArray(65_536)
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            bytesDone += n
                            val pct = progressPct
                            if (pct != lastPct) {
                                lastPct = pct
                                onUpdate()
                            }
                        }
                    }
                }
                // Download complete — validate the archive before extracting.
                ZipFile(part).use { zip ->
                    val names = zip.entries().asSequence().map { it.name }.toSet()
                    zipProblem(names)?.let {
                        zip.close()
                        part.delete()
                        fail(it)
                        return
                    }
                    dir.mkdirs()
                    for (name in REQUIRED_FILES) {
                        val entry = zip.getEntry(name) ?: continue
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(File(dir, name)).use { out -> input.copyTo(out) }
                        }
                    }
                }
                part.delete()
                // Final completeness + non-empty check on the extracted tree.
                if (!isReady(dir)) {
                    fail("extracted pack failed its completeness check")
                    return
                }
                prefs.hero3dPackState = "READY"
                prefs.hero3dPackError = null
                note("hero3d pack: download complete and verified (${dir.absolutePath})")
                running = false
                onUpdate()
            } catch (t: Throwable) {
                part.delete()
                fail("${t.javaClass.simpleName}: ${t.message}")
            }
        }

        private fun fail(reason: String) {
            note("hero3d pack: download failed — $reason")
            prefs.hero3dPackState = "FAILED"
            prefs.hero3dPackError = reason
            running = false
            onUpdate()
        }

        /** Delete the extracted pack (best-effort). Natives already loaded
         *  into the running process are not unloaded. */
        fun remove() {
            if (running) return
            val dir = packDir(appContext)
            try {
                dir.listFiles()?.forEach { it.delete() }
                dir.delete()
            } catch (t: Throwable) {
                note("hero3d pack: remove threw ${t.javaClass.simpleName}: ${t.message}")
            }
            prefs.hero3dPackState = "NOT_DOWNLOADED"
            prefs.hero3dPackError = null
            note("hero3d pack: removed — picture hero is the hero again")
            onUpdate()
        }
    }
}
