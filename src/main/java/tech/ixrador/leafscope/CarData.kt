/*
 * Turns a CarSnapshot into a pipe-separated text record and back, fills in missing cell statistics
 * from the cell voltages, and lays a partial new snapshot over an older one. decodeSnapshot and
 * merge both pass their result through withDerivedCellStats. So when a snapshot leaving either of
 * them has at least two cell readings, any of its min, max, spread or min-index fields that were
 * null come out filled.
 */
package tech.ixrador.leafscope

object CarData {

    private const val SNAP_TAG = "LS2SNAP"

    /**
     * Field order must match the indexes decodeSnapshot reads. Nulls become empty fields and list
     * entries are comma-joined, so an empty list and a list holding one null both encode as an
     * empty field.
     */
    fun encodeSnapshot(s: CarSnapshot): String {
        val cells = s.cellsMv.joinToString(",") { it?.toString().orEmpty() }
        val temps = s.tempsC.joinToString(",") { it?.toString().orEmpty() }
        val fields = listOf(
            SNAP_TAG,
            s.timestampMs.toString(),
            s.socPct?.toString().orEmpty(),
            s.sohPct?.toString().orEmpty(),
            s.sohLbcPct?.toString().orEmpty(),
            s.sohCalcPct?.toString().orEmpty(),
            s.ahr?.toString().orEmpty(),
            s.hxPct?.toString().orEmpty(),
            s.packVolts?.toString().orEmpty(),
            s.busVolts?.toString().orEmpty(),
            s.cellSpreadMv?.toString().orEmpty(),
            s.cellMinMv?.toString().orEmpty(),
            s.cellMinIndex?.toString().orEmpty(),
            s.cellMaxMv?.toString().orEmpty(),
            s.aux12vMv?.toString().orEmpty(),
            s.insulationKohm?.toString().orEmpty(),
            cells,
            temps,
        )
        return fields.joinToString("|")
    }

    fun decodeSnapshot(raw: String?): CarSnapshot? {
        if (raw.isNullOrBlank()) return null
        val f = raw.split("|")
        // Tag, timestamp and 14 scalar fields, followed by the cell and temperature lists.
        if (f.size < 18 || f[0] != SNAP_TAG) return null
        // A missing or unparseable timestamp rejects the whole record, while a bad scalar field
        // only becomes null.
        val ts = f[1].toLongOrNull() ?: return null
        fun dbl(i: Int) = f.getOrNull(i)?.let { if (it.isEmpty()) null else it.toDoubleOrNull() }
        fun int(i: Int) = f.getOrNull(i)?.let { if (it.isEmpty()) null else it.toIntOrNull() }
        // An empty field decodes to an empty list, so a cell list that held a single null comes
        // back empty.
        val cells = f.getOrNull(16)?.takeIf { it.isNotEmpty() }
            ?.split(",")?.map { if (it.isEmpty()) null else it.toIntOrNull() }
            ?: emptyList()
        val temps = f.getOrNull(17)?.takeIf { it.isNotEmpty() }
            ?.split(",")?.map { if (it.isEmpty()) null else it.toDoubleOrNull() }
            ?: emptyList()
        return withDerivedCellStats(CarSnapshot(
            timestampMs = ts,
            socPct = dbl(2),
            sohPct = dbl(3),
            sohLbcPct = dbl(4),
            sohCalcPct = dbl(5),
            ahr = dbl(6),
            hxPct = dbl(7),
            packVolts = dbl(8),
            busVolts = dbl(9),
            cellSpreadMv = int(10),
            cellMinMv = int(11),
            cellMinIndex = int(12),
            cellMaxMv = int(13),
            cellsMv = cells,
            tempsC = temps,
            aux12vMv = int(14),
            insulationKohm = int(15),
        ))
    }

    /**
     * Example: cells 3900, null, 3880, 3910 give min 3880 at index 2, max 3910 and spread 30.
     * Values that are already set are kept, and with fewer than two readings the snapshot is
     * returned unchanged.
     */
    fun withDerivedCellStats(s: CarSnapshot): CarSnapshot {
        val values = s.cellsMv.filterNotNull()
        if (values.size < 2) return s
        if (s.cellSpreadMv != null && s.cellMinMv != null && s.cellMinIndex != null && s.cellMaxMv != null) return s
        val min = values.min()
        val max = values.max()
        return s.copy(
            cellSpreadMv = s.cellSpreadMv ?: (max - min),
            cellMinMv = s.cellMinMv ?: min,
            cellMinIndex = s.cellMinIndex ?: s.cellsMv.indexOfFirst { it == min }.takeIf { it >= 0 },
            cellMaxMv = s.cellMaxMv ?: max,
        )
    }

    /**
     * Each scalar takes the new value when it is non-null and the old one otherwise; the timestamp
     * always comes from the new snapshot.
     */
    fun merge(old: CarSnapshot?, new: CarSnapshot): CarSnapshot {
        if (old == null) return withDerivedCellStats(new)
        // True when the new snapshot has any cell reading; its cell list then replaces the old
        // one, and the old statistics are dropped.
        val newCellIsUsed = new.cellsMv.any { it != null }
        return withDerivedCellStats(CarSnapshot(
            timestampMs = new.timestampMs,
            socPct = new.socPct ?: old.socPct,
            sohPct = new.sohPct ?: old.sohPct,
            sohLbcPct = new.sohLbcPct ?: old.sohLbcPct,
            sohCalcPct = new.sohCalcPct ?: old.sohCalcPct,
            ahr = new.ahr ?: old.ahr,
            hxPct = new.hxPct ?: old.hxPct,
            packVolts = new.packVolts ?: old.packVolts,
            busVolts = new.busVolts ?: old.busVolts,
            // New cells without statistics leave them null, so they are derived from those cells.
            cellSpreadMv = new.cellSpreadMv ?: old.cellSpreadMv.takeUnless { newCellIsUsed },
            cellMinMv = new.cellMinMv ?: old.cellMinMv.takeUnless { newCellIsUsed },
            cellMinIndex = new.cellMinIndex ?: old.cellMinIndex.takeUnless { newCellIsUsed },
            cellMaxMv = new.cellMaxMv ?: old.cellMaxMv.takeUnless { newCellIsUsed },
            cellsMv = if (newCellIsUsed) new.cellsMv else old.cellsMv,
            tempsC = if (new.tempsC.isNotEmpty()) new.tempsC else old.tempsC,
            aux12vMv = new.aux12vMv ?: old.aux12vMv,
            insulationKohm = new.insulationKohm ?: old.insulationKohm,
        ))
    }
}
