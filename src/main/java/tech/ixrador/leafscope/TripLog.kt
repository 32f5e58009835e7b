package tech.ixrador.leafscope

/**
 * Serialization for the trip log. One record per line, fields separated by `|` and led by the
 * `LS2TRIP` tag; null values are empty fields. The route is the last field: points joined by
 * `;`, each `lat,lon`, so it needs no escaping either.
 */
object TripLog {

    private const val REC_TAG = "LS2TRIP"

    fun encode(records: List<TripRecord>): String =
        records.joinToString("\n") { r ->
            listOf(
                REC_TAG,
                r.startMs.toString(),
                r.endMs.toString(),
                r.startSoc.toString(),
                r.endSoc.toString(),
                r.energyKwh.toString(),
                r.distanceMi?.toString().orEmpty(),
                r.maxLoadSpreadMv?.toString().orEmpty(),
                r.minPairAtMaxLoad?.toString().orEmpty(),
                r.maxSpreadMv?.toString().orEmpty(),
                r.sampleCount.toString(),
                r.route.joinToString(";") { (lat, lon) -> "$lat,$lon" },
            ).joinToString("|")
        }

    /**
     * Null or blank input yields no records. A line with a wrong tag, too few fields or a bad
     * required number is skipped on its own; a route point that doesn't parse is dropped and the
     * rest of the route kept.
     */
    fun decode(raw: String?): List<TripRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("\n").mapNotNull { line ->
            val f = line.split("|")
            if (f.size < 12 || f[0] != REC_TAG) return@mapNotNull null
            val route = f[11].split(";").mapNotNull { p ->
                val ll = p.split(",")
                val lat = ll.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
                val lon = ll.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
                lat to lon
            }
            TripRecord(
                startMs = f[1].toLongOrNull() ?: return@mapNotNull null,
                endMs = f[2].toLongOrNull() ?: return@mapNotNull null,
                startSoc = f[3].toDoubleOrNull() ?: return@mapNotNull null,
                endSoc = f[4].toDoubleOrNull() ?: return@mapNotNull null,
                energyKwh = f[5].toDoubleOrNull() ?: return@mapNotNull null,
                distanceMi = f[6].toDoubleOrNull(),
                route = route,
                maxLoadSpreadMv = f[7].toIntOrNull(),
                minPairAtMaxLoad = f[8].toIntOrNull(),
                maxSpreadMv = f[9].toIntOrNull(),
                sampleCount = f[10].toIntOrNull() ?: 0,
            )
        }
    }
}
