package tech.ixrador.leafscope

/** Nearby public charger. */
data class ChargerStation(
    val id: Long,
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val connectors: List<String>,   // e.g. "CCS (Type 1)", "CHAdeMO"
    val network: String?,
    val dcFastCount: Int = 0,
    val level2Count: Int = 0,
)
