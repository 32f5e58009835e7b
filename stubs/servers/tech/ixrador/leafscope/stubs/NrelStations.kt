// Stand-in for the NREL alt-fuel-stations service (developer.nlr.gov), a server not reachable here.
// It answers /api/alt-fuel-stations/v1/nearest.json from stations.json next to this file: the
// stations of the asked fuel_type within `radius` miles of latitude/longitude, nearest first, each
// with its `distance` in miles, at most `limit` of them, in NREL's field names. Like the real
// service it counts requests per api_key per hour and answers HTTP 429 past the limit; here the
// hour only moves on when the caller says so (nextHour). It is served by a LocalServer, and the app
// is pointed at it by setting the system property PROPERTY to the server's base URL.
package tech.ixrador.leafscope.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class NrelStations(private val requestsPerHour: Int = 30) {
    // The path is relative to the project root, the working directory of Maven's test runs.
    private val stations: JSONArray = JSONObject(File(DATA_FILE).readText()).getJSONArray("fuel_stations")
    private val used = HashMap<String, Int>()

    /** Adds the nearest.json route to [server]. */
    fun addTo(server: LocalServer): NrelStations {
        server.route(PATH, ::nearest)
        return this
    }

    /** A new hour: every key may make [requestsPerHour] requests again. */
    @Synchronized
    fun nextHour() = used.clear()

    @Synchronized
    private fun nearest(ex: HttpExchange) {
        val q = LocalServer.query(ex)
        val key = q["api_key"]
        if (key.isNullOrEmpty()) return refuse(ex, 403, "API_KEY_MISSING", "No api_key was supplied.")
        // Refused requests count too, as they do at NREL.
        val n = (used[key] ?: 0) + 1
        used[key] = n
        if (n > requestsPerHour) return refuse(ex, 429, "OVER_RATE_LIMIT", "You have exceeded your rate limit.")
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        // NREL's defaults: a 5 mile radius, all fuels, 20 results.
        val radius = q["radius"]?.toDouble() ?: 5.0
        val fuels = (q["fuel_type"] ?: "all").split(',')
        val found = (0 until stations.length()).map(stations::getJSONObject)
            .filter { "all" in fuels || it.getString("fuel_type_code") in fuels }
            .map { it to miles(lat, lon, it.getDouble("latitude"), it.getDouble("longitude")) }
            .filter { it.second <= radius }
            .sortedBy { it.second }
        val body = JSONObject()
            .put("latitude", lat)
            .put("longitude", lon)
            .put("total_results", found.size)
            .put(
                "fuel_stations",
                JSONArray(found.take(q["limit"]?.toInt() ?: 20).map { (s, d) -> JSONObject(s.toString()).put("distance", d) }),
            )
        LocalServer.reply(ex, 200, "application/json", body.toString().toByteArray())
    }

    // api.data.gov's error shape, which fronts the NREL service.
    private fun refuse(ex: HttpExchange, status: Int, code: String, message: String) {
        val body = JSONObject().put("error", JSONObject().put("code", code).put("message", message))
        LocalServer.reply(ex, status, "application/json", body.toString().toByteArray())
    }

    // Haversine on a 3958.8 mile Earth radius.
    private fun miles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 3958.8 * asin(sqrt(a))
    }

    companion object {
        const val PATH = "/api/alt-fuel-stations/v1/nearest.json"

        /** The app's setting: the base URL its NREL requests go to (Chargers.nrelUrl). */
        const val PROPERTY = "leafscope.nrel.url"

        const val DATA_FILE = "stubs/servers/tech/ixrador/leafscope/stubs/stations.json"
    }
}
