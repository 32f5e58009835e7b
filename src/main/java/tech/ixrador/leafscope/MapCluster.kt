package tech.ixrador.leafscope

import kotlin.math.floor
import kotlin.math.pow

/**
 * Groups nearby [NearbyStation]s into a few numbered clusters when zoomed out, so the
 * map doesn't paint hundreds of overlapping pins. At high zoom we skip clustering and
 * show every station individually.
 *
 * Pure math (no Android / osmdroid) so it's unit-testable on the JVM.
 */
object MapCluster {
    /** Screen-pixel size of a grid cell. Bigger = fewer, chunkier clusters. */
    const val CELL_PX = 72.0

    /** At or above this zoom, show individual pins instead of clusters. */
    const val CLUSTER_MAX_ZOOM = 14.5

    /** Degrees of longitude per pixel at zoom 0 (standard Web-Mercator tile math). */
    private const val DEG_PER_PX_Z0 = 360.0 / 256.0

    fun cluster(stations: List<NearbyStation>, zoom: Double): List<StationCluster> {
        if (stations.isEmpty()) return emptyList()

        // Zoomed in: no clustering — every station gets its own pin.
        if (zoom >= CLUSTER_MAX_ZOOM) {
            return stations.map { StationCluster(it.station.lat, it.station.lon, listOf(it)) }
        }

        // Cell size in degrees halves with each zoom step. At zoom 10 one pixel is 1.40625 / 1024
        // ≈ 0.00137°, so a 72 px cell is about 0.099°.
        val degPerPx = DEG_PER_PX_Z0 / 2.0.pow(zoom)
        val cellDeg = CELL_PX * degPerPx
        val cells = LinkedHashMap<Pair<Long, Long>, MutableList<NearbyStation>>()
        for (ns in stations) {
            // floor rather than truncation, so small negative coordinates land in cell -1 and
            // don't share cell 0 with points just across the equator or meridian.
            val kx = floor(ns.station.lon / cellDeg).toLong()
            val ky = floor(ns.station.lat / cellDeg).toLong()
            cells.getOrPut(kx to ky) { mutableListOf() }.add(ns)
        }

        // The pin goes at the plain mean of the members' lat/lon, and the largest clusters come
        // first.
        return cells.values.map { members ->
            StationCluster(
                lat = members.sumOf { it.station.lat } / members.size,
                lon = members.sumOf { it.station.lon } / members.size,
                members = members,
            )
        }.sortedByDescending { it.count }
    }
}
