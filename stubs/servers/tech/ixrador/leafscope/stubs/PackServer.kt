// Stand-in for the 3D hero pack download (packs.example), a server not reachable here. It answers
// PATH with a pack zip holding what Hero3dPack requires: pack.json, a placeholder GLB and KTX (a
// few bytes each; the Filament stand-in does not parse them) and the three native libraries, built
// at run time as empty shared objects with the machine's gcc so that System.load succeeds. It is
// served by a LocalServer, and the app is pointed at it by setting the system property PROPERTY to
// the pack's URL.
package tech.ixrador.leafscope.stubs

import tech.ixrador.leafscope.Hero3dPack
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PackServer {
    /** A required entry to leave out of the zip, to serve an incomplete pack; null serves it whole. */
    @Volatile var leaveOut: String? = null

    // The shared objects are built once, on the first request.
    private val natives: Map<String, ByteArray> by lazy { buildNatives() }

    /** Adds the pack route to [server]. */
    fun addTo(server: LocalServer): PackServer {
        server.route(PATH) { ex -> LocalServer.reply(ex, 200, "application/zip", zip()) }
        return this
    }

    /** The pack zip as served now. */
    private fun zip(): ByteArray {
        val files = linkedMapOf(
            "pack.json" to """{"version":1,"glb":"${Hero3dPack.GLB_NAME}","ibl":"${Hero3dPack.IBL_NAME}"}""".toByteArray(),
            Hero3dPack.GLB_NAME to "glTF placeholder".toByteArray(),
            Hero3dPack.IBL_NAME to "KTX placeholder".toByteArray(),
        ) + natives
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in files) {
                if (name == leaveOut) continue
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun buildNatives(): Map<String, ByteArray> {
        val dir = Files.createTempDirectory("hero3d-natives").toFile()
        val src = File(dir, "empty.c").apply { writeText("/* no code: only System.load has to succeed */\n") }
        return Hero3dPack.LIB_ORDER.associateWith { lib ->
            val so = File(dir, lib)
            val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-o", so.path, src.path).redirectErrorStream(true).start()
            val log = gcc.inputStream.bufferedReader().readText()
            check(gcc.waitFor() == 0) { "gcc failed for $lib: $log" }
            so.readBytes()
        }.also { dir.deleteRecursively() }
    }

    companion object {
        const val PATH = "/download/hero3d-pack.zip"

        /** The system property Hero3dPack's download reads the pack's URL from. */
        const val PROPERTY = "leafscope.pack.url"
    }
}
