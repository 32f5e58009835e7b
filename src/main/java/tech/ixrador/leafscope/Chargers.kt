package tech.ixrador.leafscope

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stations a LEAF can actually plug into: CHAdeMO (DC fast) and J1772
 * (Level‑2). CCS/Tesla/etc. are not usable by this car.
 */
object Chargers {

    /** Default rough EV range (miles). */
    const val DEFAULT_RANGE_MILES = 35.0
    const val METERS_PER_MILE = 1609.344

    /** NREL's public demo key. Users can add their own (free) key in Settings. */
    const val NREL_API_KEY = "DEMO_KEY"

    /**
     * Matching is exact and case-sensitive against NREL's uppercase connector keys.
     */
    val LEAF_CONNECTORS = setOf("CHADEMO", "J1772")

    /** True if the station has at least one connector a LEAF can use. */
    fun usableForLeaf(connectors: List<String>): Boolean =
        connectors.any { it in LEAF_CONNECTORS }

    /** Straight-line (great-circle) distance in miles between two lat/lon points. */
    fun distanceMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in miles, so one degree of latitude comes out near 3958.8 × π/180 ≈
        // 69.1 miles.
        val r = 3958.8 // Earth radius, miles
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // Haversine term: a is the squared half-chord, 0 for identical points and 1 for antipodal
        // ones.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Miles of range left once you've arrived, negative if you can't make it. */
    fun milesToSpare(rangeMiles: Double, distanceMiles: Double): Double =
        rangeMiles - distanceMiles

    /**
     * Filter a candidate station list to LEAF-usable connectors, compute distance, keep those
     * within [rangeMiles] (crow-flies, so naturally conservative vs. a driving route), sorted
     * nearest-first. Pure function — takes its stations as input so it's unit-testable offline.
     */
    fun nearby(
        stations: List<ChargerStation>,
        fromLat: Double,
        fromLon: Double,
        rangeMiles: Double
    ): List<NearbyStation> =
        stations
            .filter { usableForLeaf(it.connectors) }
            .map { s ->
                val d = distanceMiles(fromLat, fromLon, s.lat, s.lon)
                // Spare is computed before the range filter, so every kept station has spare ≥ 0;
                // a station exactly at range is kept with 0 to spare.
                NearbyStation(s, d, milesToSpare(rangeMiles, d))
            }
            .filter { it.distanceMiles <= rangeMiles }
            .sortedBy { it.distanceMiles }

    /**
     * NREL alternative-fuel-stations "nearest" endpoint for electric stations.
     * `radius` is in miles.
     */
    fun nrelUrl(
        lat: Double,
        lon: Double,
        radiusMiles: Double,
        apiKey: String = NREL_API_KEY
    ): String =
        // The system property leafscope.nrel.url, when set, replaces the service's base URL.
        (System.getProperty("leafscope.nrel.url") ?: "https://developer.nlr.gov") + "/api/alt-fuel-stations/v1/nearest.json" +
            "?api_key=$apiKey&fuel_type=ELEC&latitude=$lat&longitude=$lon" +
            "&radius=${"%.1f".format(Locale.US, radiusMiles)}&limit=200"

    /**
     * Parse an NREL "nearest" response into raw stations (unfiltered/unsorted — that's [nearby]'s
     * job). Tolerant of missing/blank optional fields; drops any record lacking usable coordinates.
     */
    fun parseStations(json: String): List<ChargerStation> {
        // Malformed JSON gives an empty list, the same result as a response with no stations.
        val root = try { JSONObject(json) } catch (_: Exception) { return emptyList() }
        val arr = root.optJSONArray("fuel_stations") ?: return emptyList()
        val result = ArrayList<ChargerStation>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // isNull is true for both a missing key and JSON null; a non-numeric value becomes
            // NaN. Both cases skip the record, but 0,0 coordinates are kept.
            val lat = if (o.isNull("latitude")) null else o.optDouble("latitude", Double.NaN)
            val lon = if (o.isNull("longitude")) null else o.optDouble("longitude", Double.NaN)
            if (lat == null || lon == null || lat.isNaN() || lon.isNaN()) continue

            val connectors = ArrayList<String>()
            val connArr = o.optJSONArray("ev_connector_types")
            if (connArr != null) {
                for (j in 0 until connArr.length()) {
                    // optString yields "" for missing entries, so only non-blank connector keys
                    // are kept.
                    val c = connArr.optString(j)
                    if (c.isNotBlank()) connectors += c
                }
            }
            // Name falls back to the address field, then to a fixed label, so it is never blank.
            val name = o.optString("station_name").takeIf { it.isNotBlank() }
                ?: o.optString("street_address").takeIf { it.isNotBlank() }
                ?: "Charging station"
            val street = o.optString("street_address").trim()
            val city = o.optString("city").trim()
            val state = o.optString("state").trim()
            val zip = o.optString("zip").trim()
            // Example: "1 Main St", "Springfield", "IL", "62701" gives "1 Main St · Springfield,
            // IL 62701". Empty parts are dropped with their separators, and all-empty gives
            // "Address not listed".
            val address = listOf(street, listOf(city, listOf(state, zip).filter(String::isNotEmpty).joinToString(" "))
                .filter(String::isNotEmpty).joinToString(", "))
                .filter(String::isNotEmpty).joinToString(" · ")
                .ifEmpty { "Address not listed" }

            // A missing id becomes 0, so several stations can share id 0.
            result += ChargerStation(
                id = o.optLong("id", 0L),
                name = name,
                address = address,
                lat = lat,
                lon = lon,
                connectors = connectors,
                network = o.optString("ev_network").takeIf { it.isNotBlank() },
                dcFastCount = if (o.isNull("ev_dc_fast_num")) 0 else o.optInt("ev_dc_fast_num", 0),
                level2Count = if (o.isNull("ev_level2_evse_num")) 0 else o.optInt("ev_level2_evse_num", 0)
            )
        }
        return result
    }

    /**
     * Readable name for an NREL `ev_connector_types` key — the raw keys ("J1772", "CHADEMO", "TESLA")
     * mean nothing to a driver. Falls back to the raw key for anything unrecognized, so an unknown
     * connector still shows something honest rather than nothing.
     */
    fun connectorLabel(connector: String): String = when (connector) {
        "J1772" -> "J1772"
        "J1772COMBO" -> "CCS"
        "CHADEMO" -> "CHAdeMO fast charge"
        "TESLA" -> "Tesla"
        else -> connector
    }

    /** DC-fast vs Level-2 from connector list + station fields (pure / unit-testable). */
    fun kindOf(connectors: List<String>, dcFastCount: Int): ChargerKind =
        if (connectors.any { it == "CHADEMO" }) ChargerKind.DC_FAST
        else if (connectors.isEmpty() && dcFastCount > 0) ChargerKind.DC_FAST
        else ChargerKind.LEVEL2

    /**
     * DC_FAST only for a CHADEMO connector, or for an empty connector list with a positive DC-fast
     * count. Every other case, including CCS- or TESLA-only stations, is LEVEL2.
     */
    fun kindOf(station: ChargerStation): ChargerKind =
        kindOf(station.connectors, station.dcFastCount)

    /** Human badge text for a charger kind. */
    fun badgeLabel(kind: ChargerKind): String = when (kind) {
        // Badge text is fixed per kind and does not reflect the station's actual connectors.
        ChargerKind.DC_FAST -> "DC fast · CHAdeMO"
        ChargerKind.LEVEL2 -> "Level 2 · J1772"
    }

    /** Whether [station] matches the fast-vs-slow filter. */
    fun matchesFilter(station: ChargerStation, filter: ChargerKindFilter): Boolean =
        when (filter) {
            ChargerKindFilter.ALL -> true
            ChargerKindFilter.FAST_ONLY -> kindOf(station) == ChargerKind.DC_FAST
            ChargerKindFilter.LEVEL2_ONLY -> kindOf(station) == ChargerKind.LEVEL2
        }

    /** Stored as `<fetchedAtMs>\n<rawNrelJson>`. */
    fun encodeStationCache(jsonBody: String, fetchedAtMs: Long): String =
        "$fetchedAtMs\n$jsonBody"

    fun decodeStationCache(text: String?): Pair<Long, String>? {
        if (text.isNullOrEmpty()) return null
        val nl = text.indexOf('\n')
        // Rejects text with no newline and text with an empty timestamp part. The body is
        // everything after the first newline and may itself contain newlines.
        if (nl <= 0) return null
        // Trim tolerates a "\r" before the newline. Example: "123\n{}" decodes to (123, "{}").
        val ts = text.substring(0, nl).trim().toLongOrNull() ?: return null
        val body = text.substring(nl + 1)
        if (body.isBlank()) return null
        return ts to body
    }

    /**
     * User-visible line when a charger refresh fails — honest status (not "nothing nearby") and a
     * rate-limit-specific hint only when HTTP 429 is the actual cause.
     */
    fun fetchFailureText(httpStatus: Int?, error: Throwable?, usingOwnKey: Boolean): String =
        when {
            // Order matters: an HTTP status takes precedence over error, and both 429 cases must
            // come before the generic status branch.
            httpStatus == 429 && !usingOwnKey ->
                "Charger data failed (HTTP 429) — the shared demo key is rate-limited; " +
                    "add your own free NREL key in Settings"
            httpStatus == 429 ->
                "Charger data failed (HTTP 429) — your NREL key is rate-limited; try again shortly"
            httpStatus != null ->
                "Charger data failed (HTTP $httpStatus) — try again in a moment"
            error != null -> {
                // simpleName is empty for anonymous classes, hence the fallback.
                val kind = error.javaClass.simpleName.ifBlank { "Error" }
                val detail = error.message?.trim().orEmpty()
                if (detail.isEmpty()) {
                    "Charger data failed — $kind (no detail). Check your connection and try again"
                } else {
                    "Charger data failed — $kind: $detail"
                }
            }
            else -> "Charger data failed — unknown error. Check your connection and try again"
        }
}
