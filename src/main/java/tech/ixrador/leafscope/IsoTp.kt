package tech.ixrador.leafscope

/**
 * ISO-TP (ISO 15765-2) reassembly of hex response lines.
 *
 * Handles SingleFrame (0x0x) payloads and FirstFrame (0x1x) payloads
 * followed by ConsecutiveFrames (0x2x). Anything else is rejected.
 *
 * Pure functions over hex response lines — no Android dependencies.
 */
object IsoTp {

    /**
     * Extract the data-byte sequences of every CAN response frame in a
     * raw response, dropping the arbitration-ID prefix.
     *
     * Lines that don't match the `<ID><hex>` shape are skipped, as are
     * lines with an odd number of hex digits and empty frames.
     */
    fun extractFrames(rawResponse: String, responseId: String): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        val id = responseId.uppercase()
        for (rawLine in rawResponse.split('\r', '\n')) {
            // Prompt characters and spaces are stripped first, so spaced and unspaced adapter
            // output parse the same way.
            val line = rawLine.replace(">", "").replace(" ", "").trim().uppercase()
            // The ID must be a textual prefix with at least one character after it.
            if (line.length <= id.length || !line.startsWith(id)) continue
            val hexPart = line.substring(id.length)
            if (hexPart.length % 2 != 0) continue
            val bytes = hexPart.hexToByteArrayOrNull() ?: continue
            if (bytes.isNotEmpty()) frames += bytes
        }
        return frames
    }

    /**
     * Reassemble an ISO-TP payload from raw response frames.
     * Returns the body bytes (PCI / length bytes stripped), or null if
     * the payload is incomplete, the mode is unsupported, or no
     * frames were received.
     */
    fun reassemble(frames: List<ByteArray>): ByteArray? {
        if (frames.isEmpty()) return null
        val first = frames[0]
        if (first.isEmpty()) return null
        // Masking keeps the signed Byte in 0..255, so the type nibble of a PCI such as 0xF0 stays
        // positive.
        val pci = first[0].toInt() and 0xFF
        val type = pci shr 4

        when (type) {
            0 -> {
                // SingleFrame: low nibble is the body length.
                val len = pci and 0x0F
                // Example: 03 41 0D 32 AA AA AA AA gives 41 0D 32, because bytes past the declared
                // length are padding.
                if (len == 0 || first.size < 1 + len) return null
                return first.copyOfRange(1, 1 + len)
            }

            1 -> {
                // FirstFrame: 12-bit total length across low nibble + next byte.
                if (first.size < 2) return null
                // Example: 10 14 declares 0x014 = 20 bytes. An 8-byte first frame carries 6 of
                // them and two consecutive frames carry 7 each. The largest length expressible is
                // 4095.
                val total = ((pci and 0x0F) shl 8) or (first[1].toInt() and 0xFF)
                if (total == 0) return null
                val body = mutableListOf<Byte>()
                for (i in 2 until first.size) body.add(first[i])
                // Consecutive frames follow with sequence numbers 1,2,... wrapping at 0x0F.
                var expectedSeq = 1
                // Reading starts at the frame after the FirstFrame, and any frames left once total
                // is reached are ignored.
                var idx = 1
                while (body.size < total && idx < frames.size) {
                    val cf = frames[idx++]
                    if (cf.isEmpty()) return null
                    val cfPci = cf[0].toInt() and 0xFF
                    if (cfPci shr 4 != 2) return null
                    // The sequence runs 21, 22 … 2F, 20, 21. Any gap, repeat or non-CF frame
                    // rejects the whole payload.
                    if ((cfPci and 0x0F) != (expectedSeq and 0x0F)) return null
                    expectedSeq = (expectedSeq + 1) and 0x0F
                    for (i in 1 until cf.size) body.add(cf[i])
                }
                // Returns null when the frames run out before total bytes have arrived.
                if (body.size < total) return null // truncated
                // Trailing padding beyond the declared length is dropped.
                return ByteArray(total) { body[it] }
            }

            else -> return null // 0x3x flow-control or unknown PCI
        }
    }

    /**
     * Convenience: extract + reassemble in one step. Returns null on
     * any incompleteness.
     */
    fun payload(rawResponse: String, responseId: String): ByteArray? =
        reassemble(extractFrames(rawResponse, responseId))
}

/**
 * Render a byte array as uppercase hex, space-separated by default.
 */
fun ByteArray.toHex(spaced: Boolean = true): String {
    val sb = StringBuilder()
    for ((i, b) in withIndex()) {
        if (spaced && i > 0) sb.append(' ')
        // The mask keeps negative bytes to two digits: without it -1 would format as FFFFFFFF.
        sb.append("%02X".format(b.toInt() and 0xFF))
    }
    return sb.toString()
}

/** Decode a hex string of whole bytes, ignoring spaces and line breaks.
 *  Null on an odd digit count or any invalid char. */
fun String.hexToByteArrayOrNull(): ByteArray? {
    // Only spaces, CR and LF are removed. Tabs or any other separator make the whole decode return
    // null.
    val clean = this.replace(" ", "").replace("\n", "").replace("\r", "")
    if (clean.length % 2 != 0) return null
    val out = ByteArray(clean.length / 2)
    for (i in clean.indices step 2) {
        // Character.digit accepts both upper- and lowercase hex.
        val hi = Character.digit(clean[i], 16)
        val lo = Character.digit(clean[i + 1], 16)
        if (hi < 0 || lo < 0) return null
        out[i / 2] = ((hi shl 4) or lo).toByte()
    }
    return out
}
