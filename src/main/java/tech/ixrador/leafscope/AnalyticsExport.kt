/*
 * Turns the app's recorded data into one JSON export string. build writes a header first (schema
 * name and version, app version, export time, a fixed car block and a fixed note), then hands each
 * record list to its own converter. The series goes through seriesJson, and trips, sessions, pack
 * tests and history each go through a per-record function. Doubles are rounded to a fixed number
 * of places per field, and absent values become JSONObject.NULL. No state is kept between calls.
 */
package tech.ixrador.leafscope

import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the analytics dataset as a single JSON document.
 *
 * Field names, types, units and rounding are decided here. The series is
 * emitted column-oriented (one array per channel, parallel to tsMs), and
 * everything is serialized with org.json.
 */
object AnalyticsExport {

    /**
     * Written into the header of every export so a reader of the file can recognize the format and
     * version before parsing the rest.
     */
    const val SCHEMA = "chargecat-analytics"
    const val SCHEMA_VERSION = 1

    fun build(
        appVersion: String,
        exportedAtMs: Long,
        series: List<SeriesSample>,
        trips: List<TripRecord>,
        sessions: List<ChargeSessionRecord>,
        packTests: List<PackTestRecord>,
        history: List<HistoryRecord>,
    ): String {
        val root = JSONObject().apply {
            put("schema", SCHEMA)
            put("schemaVersion", SCHEMA_VERSION)
            put("appVersion", appVersion)
            put("exportedAtMs", exportedAtMs)
            put("car", JSONObject().apply {
                put("make", "Nissan")
                put("model", "Leaf ZE0")
                put("year", 2012)
                put("packKwhNominal", 24)
            })
            put(
                "notes",
                "Pack current is not reported by this car over diagnostics (group 1 has " +
                    "no usable current field; broadcast 0x1DB is not visible through the " +
                    "OBD gateway). estPowerKw is an estimate from the SOC rate of change, " +
                    "not a measurement."
            )
            put("series", seriesJson(series))
            put("trips", JSONArray().apply { trips.forEach { put(tripJson(it)) } })
            put("chargeSessions", JSONArray().apply { sessions.forEach { put(sessionJson(it)) } })
            put("packTests", JSONArray().apply { packTests.forEach { put(packTestJson(it)) } })
            put("history", JSONArray().apply { history.forEach { put(historyJson(it)) } })
        }
        // toString with an indent of 1 pretty-prints the result, one space per nesting level,
        // instead of emitting one compact line.
        return root.toString(1)
    }

    /** The shared time axis: tsMs[] plus every channel as a parallel array,
     *  null wherever that sample carried no reading. */
    private fun seriesJson(series: List<SeriesSample>): JSONObject =
        JSONObject().apply {
            // Equals the length of every parallel array below, because each channel writes exactly
            // one entry per sample, even when that entry is null.
            put("count", series.size)
            put("tsMs", JSONArray().apply { series.forEach { put(it.tsMs) } })
            // The enum constant's name is written as a string, so renaming a state constant
            // changes the exported value.
            put("state", JSONArray().apply { series.forEach { put(it.state.name) } })
            put("socPct", dblArray(series.map { it.socPct }))
            put("sohPct", dblArray(series.map { it.sohPct }))
            put("ahr", dblArray(series.map { it.ahr }))
            put("hxPct", dblArray(series.map { it.hxPct }))
            put("packVolts", dblArray(series.map { it.packVolts }))
            put("busVolts", dblArray(series.map { it.busVolts }))
            put("aux12vMv", intArray(series.map { it.aux12vMv }))
            put("insulationKohm", intArray(series.map { it.insulationKohm }))
            put("spreadMv", intArray(series.map { it.spreadMv }))
            put("minPair", intArray(series.map { it.minPair }))
            put("lat", dblArray(series.map { it.lat }))
            put("lon", dblArray(series.map { it.lon }))
            put("speedMps", dblArray(series.map { it.speedMps }))
            // Estimated power per sample; null where LoadProxy gives no estimate.
            put("estPowerKw", JSONArray().apply {
                // LoadProxy receives the whole list plus an index rather than a single sample, so
                // the estimate is computed per position, and a null result still fills that slot
                // to keep the array aligned with tsMs.
                for (i in series.indices) {
                    val kw = LoadProxy.powerKwAt(series, i)
                    if (kw == null) put(JSONObject.NULL) else put(round(kw, 2))
                }
            })
            put("tempsC", JSONArray().apply {
                series.forEach { s ->
                    put(JSONArray().apply {
                        // Always writes exactly four entries per sample. A reading list of three
                        // temperatures becomes [t0, t1, t2, null], and any readings past index 3
                        // are dropped.
                        for (i in 0 until 4) {
                            val c = s.tempsC.getOrNull(i)
                            if (c == null) put(JSONObject.NULL) else put(round(c, 1))
                        }
                    })
                }
            })
            // Samples without valid cells get null; missing cell readings are written as 0.
            put("cellsMv", JSONArray().apply {
                // The inner array's length follows each sample's cellsMv list rather than a fixed
                // count. Only an empty validCells turns the whole entry into null.
                series.forEach { s ->
                    if (s.validCells.isEmpty()) put(JSONObject.NULL)
                    else put(JSONArray().apply { s.cellsMv.forEach { put(it ?: 0) } })
                }
            })
        }

    private fun tripJson(t: TripRecord): JSONObject = JSONObject().apply {
        put("startMs", t.startMs)
        put("endMs", t.endMs)
        put("startSocPct", round(t.startSoc, 2))
        put("endSocPct", round(t.endSoc, 2))
        put("energyKwh", round(t.energyKwh, 3))
        // JSONObject.NULL is used instead of a Kotlin null because org.json's put with a null
        // value removes the key. This way the key stays in the output with an explicit null.
        put("distanceMi", t.distanceMi?.let { round(it, 3) } ?: JSONObject.NULL)
        put("efficiencyMiPerKwh",
            t.efficiencyMiPerKwh?.let { round(it, 2) } ?: JSONObject.NULL)
        put("maxLoadSpreadMv", t.maxLoadSpreadMv ?: JSONObject.NULL)
        put("minPairAtMaxLoad", t.minPairAtMaxLoad ?: JSONObject.NULL)
        put("maxSpreadMv", t.maxSpreadMv ?: JSONObject.NULL)
        put("sampleCount", t.sampleCount)
        put("route", JSONArray().apply {
            // Each route point is written as a two-element [lat, lon] array at five decimal
            // places, finer than the three places that dblArray gives the series lat and lon.
            t.route.forEach { (lat, lon) ->
                put(JSONArray().put(round(lat, 5)).put(round(lon, 5)))
            }
        })
    }

    private fun sessionJson(r: ChargeSessionRecord): JSONObject = JSONObject().apply {
        put("startMs", r.startMs)
        put("endMs", r.endMs)
        put("startSocPct", round(r.startSoc, 2))
        put("endSocPct", round(r.endSoc, 2))
        put("kwh", round(r.kwh, 3))
        put("costUsd", round(r.costUsd, 2))
        put("sats", r.sats ?: JSONObject.NULL)
    }

    private fun packTestJson(r: PackTestRecord): JSONObject = JSONObject().apply {
        put("startMs", r.startMs)
        put("endMs", r.endMs)
        put("startSocPct", round(r.startSoc, 2))
        put("endSocPct", round(r.endSoc, 2))
        put("totalSamples", r.totalSamples)
        put("loadSamples", r.loadSamples)
        put("restSpreadMv", r.restSpreadMv ?: JSONObject.NULL)
        put("maxLoadSpreadMv", r.maxLoadSpreadMv ?: JSONObject.NULL)
        put("sustainedHighSamples", r.sustainedHighSamples)
        put("worstPair", r.worstPair ?: JSONObject.NULL)
        put("worstPairDeviationMv",
            r.worstPairDeviationMv?.let { round(it, 1) } ?: JSONObject.NULL)
        // Both the enum name and the readable verdictText are exported, so a consumer can match on
        // the name without parsing the text.
        put("verdict", r.verdict.name)
        put("verdictText", r.verdictText)
        put("endReason", r.endReason)
    }

    private fun historyJson(r: HistoryRecord): JSONObject = JSONObject().apply {
        put("tsMs", r.timestampMs)
        put("source", r.source)
        put("socPct", r.socPct?.let { round(it, 2) } ?: JSONObject.NULL)
        put("sohPct", r.sohPct?.let { round(it, 2) } ?: JSONObject.NULL)
        put("ahr", r.ahr?.let { round(it, 2) } ?: JSONObject.NULL)
        put("hxPct", r.hxPct?.let { round(it, 2) } ?: JSONObject.NULL)
        put("packVolts", r.packVolts?.let { round(it, 1) } ?: JSONObject.NULL)
        put("cellSpreadMv", r.cellSpreadMv ?: JSONObject.NULL)
        put("cellMinPair", r.cellMinPair ?: JSONObject.NULL)
        put("insulationKohm", r.insulationKohm ?: JSONObject.NULL)
    }

    /**
     * Every double channel in the series is rounded to three places here, whatever its unit. A
     * pack voltage of 371.23456 is written as 371.235.
     */
    private fun dblArray(values: List<Double?>): JSONArray = JSONArray().apply {
        values.forEach { v ->
            if (v == null) put(JSONObject.NULL) else put(round(v, 3))
        }
    }

    /**
     * Integer channels are copied unchanged; only a missing reading is replaced with
     * JSONObject.NULL.
     */
    private fun intArray(values: List<Int?>): JSONArray = JSONArray().apply {
        values.forEach { v ->
            if (v == null) put(JSONObject.NULL) else put(v)
        }
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number with Math.round, then scales back.
     * For example, round(3.14159, 2) gives 314.159 → 314 → 3.14. Halves round toward positive
     * infinity, so round(-0.125, 2) gives -12.5 → -12 → -0.12.
     */
    private fun round(v: Double, places: Int): Double {
        val f = 10.0.pow(places)
        return Math.round(v * f) / f
    }
}
