/*
 * Converts lists of HistoryRecord to newline-separated, pipe-delimited text and back, and holds
 * two fixed imported seed records. encode writes a tag, the timestamp, the source and 14 value
 * fields in a fixed order, and decode reads the same positions, so both field lists must change
 * together. Null optional values are written as empty fields and read back as null.
 */
package tech.ixrador.leafscope

internal object HistoryLog {

    // Seed records: two imported readings.
    val SEED_RECORDS: List<HistoryRecord> = listOf(
        HistoryRecord(
            timestampMs = 1_791_779_760_000L,
            source = HistoryRecord.SOURCE_IMPORTED, socPct = 58.3, sohLbcPct = 41.5, sohCalcPct = 41.2,
            ahr = 27.21, hxPct = 21.9, packVolts = 379.2,
            cellSpreadMv = 28, cellMinPair = 74, cellMinMv = 3939, cellAvgMv = 3957.0, cellMaxMv = 3967,
            avgTempC = 17.9, aux12vV = 14.45, insulationKohm = 896,
        ),
        HistoryRecord(
            timestampMs = 1_791_871_080_000L,
            source = HistoryRecord.SOURCE_IMPORTED, socPct = 51.1, sohLbcPct = 41.4, sohCalcPct = 41.2,
            ahr = 27.17, hxPct = 21.8, packVolts = 376.6,
            cellSpreadMv = 41, cellMinPair = 74, cellMinMv = 3894, cellAvgMv = 3918.0, cellMaxMv = 3935,
            avgTempC = 17.4, aux12vV = 13.03, insulationKohm = 891,
        ),
    )

    // One record per line, fields pipe-delimited. Optional fields are left
    // empty.
    fun encode(records: List<HistoryRecord>): String = records.joinToString("\n") { r ->
        listOf(
            REC_TAG,
            r.timestampMs.toString(),
            r.source,
            encodeDouble(r.socPct),
            encodeDouble(r.sohLbcPct),
            encodeDouble(r.sohCalcPct),
            encodeDouble(r.ahr),
            encodeDouble(r.hxPct),
            encodeDouble(r.packVolts),
            encodeInt(r.cellSpreadMv),
            encodeInt(r.cellMinPair),
            encodeInt(r.cellMinMv),
            encodeDouble(r.cellAvgMv),
            encodeInt(r.cellMaxMv),
            encodeDouble(r.avgTempC),
            encodeDouble(r.aux12vV),
            encodeInt(r.insulationKohm),
        ).joinToString("|")
    }

    private fun encodeDouble(v: Double?): String = v?.toString() ?: ""
    private fun encodeInt(v: Int?): String = v?.toString() ?: ""

    /**
     * Example: a line that splits into 16 fields is dropped, while a line with "x" in field 9 is
     * kept with cellSpreadMv set to null.
     */
    fun decode(raw: String?): List<HistoryRecord> {
        // Null, empty or whitespace-only input gives an empty list instead of one unparseable
        // line.
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("\n").mapNotNull { line ->
            val f = line.split("|")
            // 17 = tag, timestamp, source and 14 value fields; lines that are
            // shorter, untagged or lack a valid timestamp are skipped.
            if (f.size < 17 || f[0] != REC_TAG) return@mapNotNull null
            // An empty source field falls back to SOURCE_LIVE, and fields past index 16 are
            // ignored.
            HistoryRecord(
                timestampMs = f[1].toLongOrNull() ?: return@mapNotNull null,
                source = f[2].ifEmpty { HistoryRecord.SOURCE_LIVE },
                socPct = f.decodeDouble(3),
                sohLbcPct = f.decodeDouble(4),
                sohCalcPct = f.decodeDouble(5),
                ahr = f.decodeDouble(6),
                hxPct = f.decodeDouble(7),
                packVolts = f.decodeDouble(8),
                cellSpreadMv = f.decodeInt(9),
                cellMinPair = f.decodeInt(10),
                cellMinMv = f.decodeInt(11),
                cellAvgMv = f.decodeDouble(12),
                cellMaxMv = f.decodeInt(13),
                avgTempC = f.decodeDouble(14),
                aux12vV = f.decodeDouble(15),
                insulationKohm = f.decodeInt(16),
            )
        }
    }

    /**
     * Missing, empty or unparseable values become null one field at a time, so a single bad value
     * never drops the whole record.
     */
    private fun List<String>.decodeDouble(idx: Int): Double? = getOrNull(idx)?.ifEmpty { null }?.toDoubleOrNull()
    private fun List<String>.decodeInt(idx: Int): Int? = getOrNull(idx)?.ifEmpty { null }?.toIntOrNull()

    /**
     * Every line must carry this tag as field 0; changing it makes earlier encoded text decode to
     * an empty list.
     */
    private const val REC_TAG = "LS2HIST"
}
