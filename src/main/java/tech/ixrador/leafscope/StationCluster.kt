package tech.ixrador.leafscope

/**
 * One map marker at [lat]/[lon] representing one or more [NearbyStation]s; it is a
 * cluster when it holds more than one member.
 */
data class StationCluster(
    val lat: Double,
    val lon: Double,
    val members: List<NearbyStation>,
) {
    val count: Int get() = members.size
    /**
     * An empty list gives count 0 and no cluster.
     */
    val isCluster: Boolean get() = members.size > 1
}
