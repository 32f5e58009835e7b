package tech.ixrador.leafscope

import org.junit.Assert.assertEquals
import org.junit.Test

class EstimatesTest {
    @Test
    fun rangeSettingsAreClamped() {
        assertEquals(0.0, Estimates.clampEmptySocPct(-5.0), 0.0)
        assertEquals(Estimates.MAX_EMPTY_SOC_PCT, Estimates.clampEmptySocPct(95.0), 0.0)
        assertEquals(0.0, Estimates.clampReserveMiles(-1.0), 0.0)
        assertEquals(Estimates.MAX_RESERVE_MILES, Estimates.clampReserveMiles(500.0), 0.0)
    }

    @Test
    fun rangeUsesMeasuredVoltsAndNeverGoesNegative() {
        // 25 points of 60 Ah at the nominal 360 V is 5.4 kWh; at 4 mi/kWh less 10 mi: 11.6.
        assertEquals(11.6, Estimates.rangeMiles(60.0, 60.0, null, 4.0, 35.0, 10.0), 1e-9)
        // A measured 380 V counts instead: 5.7 kWh -> 12.8 mi.
        assertEquals(12.8, Estimates.rangeMiles(60.0, 60.0, 380.0, 4.0, 35.0, 10.0), 1e-9)
        // Below the empty SOC there is no range left.
        assertEquals(0.0, Estimates.rangeMiles(30.0, 60.0, null, 4.0, 35.0, 10.0), 0.0)
    }
}
