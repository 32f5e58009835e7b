/*
 * Immutable record of one battery reading at a timestamp; each measurement is nullable so partial
 * reads can be stored, and the cell and temperature lists default to empty.
 */
package tech.ixrador.leafscope

data class CarSnapshot(
    val timestampMs: Long,
    val socPct: Double? = null,
    val sohPct: Double? = null,
    val sohLbcPct: Double? = null,
    val sohCalcPct: Double? = null,
    val ahr: Double? = null,
    val hxPct: Double? = null,
    val packVolts: Double? = null,
    val busVolts: Double? = null,
    val cellSpreadMv: Int? = null,
    val cellMinMv: Int? = null,
    val cellMinIndex: Int? = null,
    val cellMaxMv: Int? = null,
    val cellsMv: List<Int?> = emptyList(),
    val tempsC: List<Double?> = emptyList(),
    val aux12vMv: Int? = null,
    val insulationKohm: Int? = null,
)
