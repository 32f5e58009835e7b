package tech.ixrador.leafscope

import kotlin.math.roundToLong

/**
 * Serialization for the charge log, the list of every charge session and its
 * Lightning cost. One record per line, fields separated by `|` and led by the
 * `LS2CHG` tag. Field values are numeric or fixed flags, so no escaping is
 * needed. Totals are computed from the records, not stored.
 */
object ChargeLog {

    private const val REC_TAG = "LS2CHG"

    /**
     * Always writes nine fields: a null sats and an unset recovered flag become empty strings. An
     * empty list encodes to "".
     */
    fun encode(records: List<ChargeSessionRecord>): String =
        records.joinToString("\n") { r ->
            listOf(
                REC_TAG,
                r.startMs.toString(),
                r.endMs.toString(),
                r.startSoc.toString(),
                r.endSoc.toString(),
                r.kwh.toString(),
                r.costUsd.toString(),
                r.sats?.toString().orEmpty(),
                if (r.recovered) "recovered" else "",
            ).joinToString("|")
        }

    fun decode(raw: String?): List<ChargeSessionRecord> {
        // Null, empty or whitespace-only input yields no records, which matches encoding an empty
        // list.
        if (raw.isNullOrBlank()) return emptyList()
        // Lines with a wrong tag, too few fields or an unparseable number are dropped one by one,
        // and the rest still load.
        return raw.split("\n").mapNotNull { line ->
            val f = line.split("|")
            // At least 8 fields; an optional 9th carries the recovered flag.
            if (f.size < 8 || f[0] != REC_TAG) return@mapNotNull null
            // A nonempty but non-numeric sats field becomes null instead of rejecting the line.
            ChargeSessionRecord(
                startMs = f[1].toLongOrNull() ?: return@mapNotNull null,
                endMs = f[2].toLongOrNull() ?: return@mapNotNull null,
                startSoc = f[3].toDoubleOrNull() ?: return@mapNotNull null,
                endSoc = f[4].toDoubleOrNull() ?: return@mapNotNull null,
                kwh = f[5].toDoubleOrNull() ?: return@mapNotNull null,
                costUsd = f[6].toDoubleOrNull() ?: return@mapNotNull null,
                sats = f[7].ifEmpty { null }?.toLongOrNull(),
                recovered = f.getOrNull(8) == "recovered",
            )
        }
    }

    fun totalKwh(records: List<ChargeSessionRecord>): Double = records.sumOf { it.kwh }
    fun totalCostUsd(records: List<ChargeSessionRecord>): Double = records.sumOf { it.costUsd }
    fun totalSats(records: List<ChargeSessionRecord>): Long = records.sumOf { it.sats ?: 0L }
    fun sessionsWithSats(records: List<ChargeSessionRecord>): Int = records.count { it.sats != null }

    // --- merging ---------------------------------------------------------

    // Tolerances deciding when two records are one continuous charge: the later
    // one must start within the gap after the earlier one ends, and its start SoC
    // may dip slightly below or rise a little above the earlier end SoC.
    const val MERGE_GAP_MS = 45L * 60_000L
    const val MERGE_SOC_DIP_PCT = 0.3
    const val MERGE_SOC_RISE_PCT = 2.0

    private fun continues(earlier: ChargeSessionRecord, later: ChargeSessionRecord): Boolean {
        // This is negative when the sessions overlap, and only the upper bound is checked, so
        // overlapping sessions count as continuous.
        val gapMs = later.startMs - earlier.endMs
        if (gapMs > MERGE_GAP_MS) return false
        // Absorbs rounding in stored SoC. With an earlier end of 80.0, a later start from 79.7 to
        // 82.0 continues.
        val eps = 0.001
        return !(later.startSoc < earlier.endSoc - MERGE_SOC_DIP_PCT - eps) &&
            !(later.startSoc > earlier.endSoc + MERGE_SOC_RISE_PCT + eps)
    }

    /**
     * Folds two halves of one charge into a single record spanning the earlier
     * start to the latest end. Energy and cost are scaled from the earlier half's
     * per-SoC and per-kWh rates; if the earlier half has no usable energy or SoC
     * gain, the halves are summed instead.
     */
    private fun mergePair(earlier: ChargeSessionRecord, later: ChargeSessionRecord): ChargeSessionRecord {
        // The span ends at whichever half ends last, and on a tie the later half's end SoC is
        // used.
        val endMs = if (later.endMs >= earlier.endMs) later.endMs else earlier.endMs
        val endSoc = (if (later.endMs >= earlier.endMs) later.endSoc else earlier.endSoc)
        val mergedDelta = endSoc - earlier.startSoc
        val kwh: Double
        val costUsd: Double
        val sats: Long?
        if (earlier.deltaSoc > 0.0 && earlier.kwh > 0.0) {
            // Example: earlier 20→50 SoC for 12 kWh and $3, merged end 80 gives 60 points, 24 kWh
            // and $6, and 6000 sats becomes 12000.
            kwh = earlier.kwh / earlier.deltaSoc * mergedDelta
            costUsd = earlier.costUsd / earlier.kwh * kwh
            sats = when {
                earlier.sats != null -> (earlier.sats * kwh / earlier.kwh).roundToLong()
                later.sats != null && later.kwh > 0.0 -> (later.sats * kwh / later.kwh).roundToLong()
                else -> null
            }
        } else {
            kwh = earlier.kwh + later.kwh
            costUsd = earlier.costUsd + later.costUsd
            sats = when {
                earlier.sats != null && later.sats != null -> earlier.sats + later.sats
                earlier.sats != null -> earlier.sats
                else -> later.sats
            }
        }
        return ChargeSessionRecord(
            startMs = earlier.startMs,
            endMs = endMs,
            startSoc = earlier.startSoc,
            endSoc = endSoc,
            kwh = kwh,
            costUsd = costUsd,
            sats = sats,
            recovered = earlier.recovered || later.recovered,
        )
    }

    /**
     * Merges continuous charge fragments into single sessions, ordered by start
     * and end time. Sessions separated by a real interruption stay separate.
     */
    fun merged(records: List<ChargeSessionRecord>): List<ChargeSessionRecord> {
        // Fewer than two records are returned as given, unsorted.
        if (records.size < 2) return records
        val sorted = records.sortedWith(compareBy({ it.startMs }, { it.endMs }))
        val out = ArrayList<ChargeSessionRecord>(sorted.size)
        // acc carries the merged chain, so each fragment is tested against the combined session's
        // end and three or more fragments can fold into one.
        var acc = sorted[0]
        for (i in 1 until sorted.size) {
            val next = sorted[i]
            acc = if (continues(acc, next)) mergePair(acc, next) else {
                out.add(acc)
                next
            }
        }
        out.add(acc)
        return out
    }
}
