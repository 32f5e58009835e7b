package tech.ixrador.leafscope

/** A charger station with its distance and miles to spare. */
data class NearbyStation(
    val station: ChargerStation,
    val distanceMiles: Double,
    val milesToSpare: Double
)
