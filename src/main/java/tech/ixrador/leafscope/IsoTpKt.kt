@file:JvmName("IsoTpKt")

package tech.ixrador.leafscope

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
