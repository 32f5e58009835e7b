package tech.ixrador.leafscope

/**
 * Energy and range estimates from what the LBC reports. The car gives no energy figure of its
 * own over diagnostics, so pack energy is capacity Ah times pack volts: the measured pack
 * voltage when a group 2 read supplied one, otherwise the nominal voltage of the 96-cell pack.
 */
object Estimates {

    /** 96 cells in series at a nominal 3.75 V each. */
    const val NOMINAL_PACK_VOLTS = 360.0

    // Bounds for the range settings, so a typo can't give a range below zero or one that
    // ignores most of the pack.
    const val MAX_EMPTY_SOC_PCT = 80.0
    const val MAX_RESERVE_MILES = 50.0

    /** Usable pack energy in kWh: 60 Ah at 360 V gives 21.6 kWh. */
    fun packKwh(ahr: Double, packVolts: Double?): Double =
        ahr * (packVolts ?: NOMINAL_PACK_VOLTS) / 1000.0

    /** Energy in kWh of an SOC change of [socDeltaPct] points: 10 points of 21.6 kWh is 2.16. */
    fun sessionKwh(socDeltaPct: Double, ahr: Double, packVolts: Double?): Double =
        socDeltaPct / 100.0 * packKwh(ahr, packVolts)

    fun clampEmptySocPct(v: Double): Double = v.coerceIn(0.0, MAX_EMPTY_SOC_PCT)

    fun clampReserveMiles(v: Double): Double = v.coerceIn(0.0, MAX_RESERVE_MILES)

    /**
     * Miles the dashboards show: the energy between [socPct] and the SOC treated as empty, at
     * [miPerKwh], less the mile reserve; never below zero. SOC 60, empty 35, 21.6 kWh and
     * 4 mi/kWh give 21.6 mi, minus a 10 mi reserve leaves 11.6.
     */
    fun rangeMiles(
        socPct: Double,
        ahr: Double,
        packVolts: Double?,
        miPerKwh: Double,
        emptySocPct: Double,
        reserveMiles: Double,
    ): Double {
        val kwh = sessionKwh(socPct - emptySocPct, ahr, packVolts)
        return (kwh * miPerKwh - reserveMiles).coerceAtLeast(0.0)
    }
}
