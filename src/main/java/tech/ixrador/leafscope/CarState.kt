package tech.ixrador.leafscope

/** Coarse vehicle state. */
enum class CarState { UNKNOWN, PARKED, CHARGING, DRIVING }
