/*
 * Checks that TripLog's encode and decode round trip keeps every field of each trip, route
 * included, and that decode drops unparseable lines and returns an empty list for null.
 */
package tech.ixrador.leafscope

import org.junit.Assert.assertEquals
import org.junit.Test

class TripLogTest {
    @Test
    fun roundTripKeepsRouteAndSkipsBadLines() {
        // The second trip has several null fields and an empty route, so those cases must also
        // come back equal.
        val trips = listOf(
            TripRecord(1_000L, 2_000L, 80.0, 70.5, 2.1, 6.2, listOf(47.6 to -122.3, 47.61 to -122.31), 55, 74, 30, 40),
            TripRecord(3_000L, 4_000L, 70.0, 69.0, 0.2, null, emptyList(), null, null, null, 3),
        )
        val raw = TripLog.encode(trips)
        assertEquals(trips, TripLog.decode(raw))
        // Neither a line with an unknown prefix nor an LS2TRIP line with too few fields may add or
        // disturb a trip.
        assertEquals(trips, TripLog.decode("garbage|1|2\n" + raw + "\nLS2TRIP|x"))
        assertEquals(emptyList<TripRecord>(), TripLog.decode(null))
    }
}
