package tech.ixrador.leafscope

/**
 * One timestamped telemetry sample.
 *
 * Nullable fields distinguish "reading absent this tick" from valid zeros.
 *
 * [cellsMv] holds per-pair pack voltages; it may be empty or null-filled, and
 * consumers tolerate both shapes ([validCells] filters nulls, the codec
 * encodes null as the 0 sentinel).
 */
data class SeriesSample(
    val tsMs: Long,
    val socPct: Double? = null,
    val sohPct: Double? = null,
    val ahr: Double? = null,
    val hxPct: Double? = null,
    val packVolts: Double? = null,
    val busVolts: Double? = null,
    val tempsC: List<Double?> = emptyList(),
    val aux12vMv: Int? = null,
    val insulationKohm: Int? = null,
    val cellsMv: List<Int?> = emptyList(),
    val lat: Double? = null,
    val lon: Double? = null,
    val speedMps: Double? = null,
    val state: CarState = CarState.UNKNOWN,
) {
    /** Builds a sample from a snapshot's telemetry plus position, speed and
     *  state; absent signals stay null. */
    companion object {
        /**
         * The timestamp comes from the snapshot, not from when this is called. The temperature and
         * cell lists are passed through at whatever length the snapshot has. The codec encodes
         * only the first 4 temperatures and first 96 cells, so anything beyond is lost on a save
         * and load. Missing entries come back as null.
         */
        fun fromSnapshot(s: CarSnapshot, state: CarState, lat: Double?, lon: Double?, speedMps: Double?): SeriesSample =
            SeriesSample(
                tsMs = s.timestampMs,
                socPct = s.socPct,
                sohPct = s.sohPct,
                ahr = s.ahr,
                hxPct = s.hxPct,
                packVolts = s.packVolts,
                busVolts = s.busVolts,
                tempsC = s.tempsC,
                aux12vMv = s.aux12vMv,
                insulationKohm = s.insulationKohm,
                cellsMv = s.cellsMv,
                lat = lat,
                lon = lon,
                speedMps = speedMps,
                state = state,
            )
    }

    /** The valid (non-null) per-pair voltages. */
    val validCells: List<Int>
        get() = cellsMv.filterNotNull()

    /** Max − min of the valid pairs (null if <2 valid). */
    val spreadMv: Int?
        get() = validCells.takeIf { it.size >= 2 }?.let { it.maxOrNull()!! - it.minOrNull()!! }

    /** 1-based pair index whose voltage is lowest, among valid pairs
     *  (null if none). */
    val minPair: Int?
        get() = validCells.minOrNull()
            ?.let { mn -> cellsMv.indexOfFirst { it == mn } + 1 }
            ?.takeIf { it > 0 }

    /** Pair voltage by 1-based index (null if missing). */
    fun cellAt(pair1Based: Int): Int? = cellsMv.getOrNull(pair1Based - 1)
}
