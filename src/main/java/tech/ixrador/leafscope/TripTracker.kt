package tech.ixrador.leafscope

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Trip segmentation — a trip starts at the first Driving sample and ends once
// non-Driving samples persist past MERGE_GAP_MS (stops shorter than that, e.g.
// a traffic light, stay inside the trip). Pure functions over a sample list —
// no Android, no timers.
class TripTracker {

    var isOpen = false
        private set

    private var samples = ArrayList<SeriesSample>()
    private var lastDrivingMs = -1L

    // Feed in time order. Returns the finished trip when a gap longer than
    // MERGE_GAP_MS closes one.
    fun feed(s: SeriesSample): TripRecord? {
        if (s.state == CarState.DRIVING) {
            if (!isOpen) {
                isOpen = true
                // Non-Driving samples before the first Driving one are never kept.
                samples = ArrayList()
            }
            samples.add(s)
            lastDrivingMs = s.tsMs
            return null
        }
        // The gap counts from the last Driving sample, and the sample that closes the trip is not
        // added to it.
        if (isOpen && s.tsMs - lastDrivingMs > MERGE_GAP_MS) return close()
        if (isOpen) samples.add(s)
        return null
    }

    // Closes any open trip and returns its record.
    fun flush(): TripRecord? = if (isOpen) close() else null

    private fun close(): TripRecord? {
        // Keep the finished run before the reset so summarize still sees it.
        val run = samples
        isOpen = false
        samples = ArrayList()
        lastDrivingMs = -1L
        return summarize(run)
    }

    companion object {
        const val MERGE_GAP_MS = 3 * 60 * 1000L
        const val MIN_DURATION_MS = 60 * 1000L
        const val MIN_SOC_DROP_PCT = 0.2
        const val MIN_DISTANCE_MI = 0.15
        const val MAX_ROUTE_POINTS = 240   // stored polyline cap

        // Pure reduction of one run's samples (all states) into a record;
        // null if the run isn't worth logging (too short / no SOC movement).
        fun summarize(run: List<SeriesSample>): TripRecord? {
            val driving = run.filter { it.state == CarState.DRIVING }
            if (driving.size < 2) return null
            val start = driving.first()
            val end = driving.last()
            // Duration runs between the first and last Driving samples, so trailing stop samples
            // don't lengthen it.
            if (end.tsMs - start.tsMs < MIN_DURATION_MS) return null
            val startSoc = start.socPct ?: return null
            val endSoc = end.socPct ?: return null
            val distance = routeDistanceMi(run)
            val socDrop = startSoc - endSoc
            // A trip is kept if either the SOC drop or the distance is large enough.
            if (socDrop < MIN_SOC_DROP_PCT && (distance == null || distance < MIN_DISTANCE_MI)) return null

            val ahr = start.ahr ?: run.firstNotNullOfOrNull { it.ahr } ?: return null
            // An SOC rise is clamped to zero energy.
            val energy = Estimates.sessionKwh(max(socDrop, 0.0), ahr, start.packVolts)

            val spreads = run.mapNotNull { it.spreadMv }
            // The 10th-percentile spread is the baseline that load samples are judged against.
            val baseline = LoadProxy.percentile(spreads, 10.0)
            var maxLoad: Int? = null
            var minPair: Int? = null
            run.forEachIndexed { i, sample ->
                val mv = sample.spreadMv ?: return@forEachIndexed
                val powerKw = LoadProxy.powerKwAt(run, i)
                if (LoadProxy.isLoadSample(mv, baseline, powerKw) && (maxLoad == null || mv > maxLoad!!)) {
                    maxLoad = mv
                    minPair = sample.minPair
                }
            }

            val points = run.filter { it.lat != null && it.lon != null }
                .map { it.lat!! to it.lon!! }
            // The cap is approximate: 600 points gives a step of 2 and keeps 300.
            val step = maxOf(1, points.size / MAX_ROUTE_POINTS)
            val route = points.filterIndexed { i, _ -> i % step == 0 }

            return TripRecord(
                startMs = start.tsMs,
                endMs = end.tsMs,
                startSoc = startSoc,
                endSoc = endSoc,
                energyKwh = energy,
                distanceMi = distance,
                route = route,
                maxLoadSpreadMv = maxLoad,
                minPairAtMaxLoad = minPair,
                maxSpreadMv = spreads.maxOrNull(),
                sampleCount = run.size,
            )
        }

        // Distance over the run's GPS fixes; null with fewer than 2 fixes.
        fun routeDistanceMi(run: List<SeriesSample>): Double? {
            val fixes = run.filter { it.lat != null && it.lon != null }
            if (fixes.size < 2) return null
            var mi = 0.0
            var legs = 0
            for (i in 1 until fixes.size) {
                val a = fixes[i - 1]; val b = fixes[i]
                val dtMs = b.tsMs - a.tsMs
                // Legs more than 60 s apart are skipped, not counted.
                if (dtMs > 60_000L) continue        // don't bridge data holes
                val leg = haversineMi(a.lat!!, a.lon!!, b.lat!!, b.lon!!)
                val seconds = dtMs / 1000.0
                // With zero or negative dt the speed check is skipped and the leg counts.
                if (seconds > 0 && leg / seconds > 0.045) continue   // > 0.045 mi/s (~162 mph) = GPS jump
                mi += leg; legs++
            }
            // Null when every leg was rejected.
            return if (legs > 0) mi else null
        }

        fun haversineMi(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val earthMi = 3958.8
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * earthMi * atan2(sqrt(h), sqrt(1 - h))
        }

        // Replay a recorded sample list through a fresh tracker.
        fun segment(samples: List<SeriesSample>): List<TripRecord> {
            val tracker = TripTracker()
            val out = ArrayList<TripRecord>()
            for (s in samples) tracker.feed(s)?.let { out.add(it) }
            // Closes a trip still open at the end of the list.
            tracker.flush()?.let { out.add(it) }
            return out
        }
    }
}
