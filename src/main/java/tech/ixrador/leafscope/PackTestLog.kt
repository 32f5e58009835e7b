/*
 * Serializes pack test records to text with one line per record and parses them back. encode
 * writes each record as fourteen pipe-separated fields led by a fixed tag, writing null optional
 * values as empty fields. decode splits the text on newlines and pipes and rebuilds a record from
 * each line whose tag, verdict, times and SoC parse, dropping every other line.
 */
package tech.ixrador.leafscope

object PackTestLog {

    private const val REC_TAG = "LS3PT"

    fun encode(records: List<PackTestRecord>): String =
        records.joinToString("\n") { encodeRecord(it) }

    private fun encodeRecord(r: PackTestRecord): String =
        listOf(
            REC_TAG,
            r.startMs.toString(),
            r.endMs.toString(),
            r.startSoc.toString(),
            r.endSoc.toString(),
            r.totalSamples.toString(),
            r.loadSamples.toString(),
            r.restSpreadMv?.toString() ?: "",
            r.maxLoadSpreadMv?.toString() ?: "",
            r.sustainedHighSamples.toString(),
            r.worstPair?.toString() ?: "",
            r.worstPairDeviationMv?.toString() ?: "",
            r.verdict.name,
            r.endReason,
        ).joinToString("|")

    fun decode(raw: String?): List<PackTestRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        // A trailing newline, as the store writes, leaves an empty last line, which fails the size
        // check and is dropped.
        return raw.split("\n").mapNotNull { line ->
            val f = line.split("|")
            if (f.size < 14 || f[0] != REC_TAG) return@mapNotNull null  // foreign/truncated → skip
            // valueOf throws on an unknown name; runCatching turns that into a skipped line
            // instead of a failed decode.
            val verdict = runCatching { PackVerdict.valueOf(f[12]) }.getOrNull()
                ?: return@mapNotNull null
            // Times and SoC are required, counts fall back to 0, and the optional values become
            // null when blank, e.g. an empty field 7 gives restSpreadMv null.
            PackTestRecord(
                startMs = f[1].toLongOrNull() ?: return@mapNotNull null,
                endMs = f[2].toLongOrNull() ?: return@mapNotNull null,
                startSoc = f[3].toDoubleOrNull() ?: return@mapNotNull null,
                endSoc = f[4].toDoubleOrNull() ?: return@mapNotNull null,
                totalSamples = f[5].toIntOrNull() ?: 0,
                loadSamples = f[6].toIntOrNull() ?: 0,
                restSpreadMv = f[7].toIntOrNull(),
                maxLoadSpreadMv = f[8].toIntOrNull(),
                sustainedHighSamples = f[9].toIntOrNull() ?: 0,
                worstPair = f[10].toIntOrNull(),
                worstPairDeviationMv = f[11].toDoubleOrNull(),
                verdict = verdict,
                endReason = f[13],
            )
        }
    }
}
