/*
 * Converts telemetry samples to and from a compact little-endian binary series. A file begins with
 * the header from header(), which holds the base timestamp. Each record from encodeRecord stores
 * its time as a delta from the timestamp the caller passes as prevTsMs, so the caller must chain
 * each sample's timestamp into the next call. decodeAll checks the header, then walks whole
 * records and rebuilds each timestamp by adding deltas. Reserved sentinel values stand for absent
 * fields, and decodeRecord turns them back into nulls.
 */
package tech.ixrador.leafscope

/**
 * Fixed-size binary codec for series records. A series file is a header
 * (magic + u64 base timestamp in ms) followed by N x [RECORD_BYTES] records;
 * each record stores a u32 delta of ms from the previous one. Missing values
 * are stored as sentinels and decoded back to null.
 */
object SeriesCodec {

    /** Size of one packed record. */
    const val RECORD_BYTES = 232

    val MAGIC: ByteArray = "LS3SER01".toByteArray(Charsets.US_ASCII)
    /**
     * The 8-byte magic plus the 8-byte base timestamp fill these 16 bytes exactly.
     */
    const val HEADER_BYTES = 16 // magic + u64 base_ts_ms

    fun header(baseTsMs: Long): ByteArray {
        val out = ByteArray(HEADER_BYTES)
        MAGIC.copyInto(out, 0)
        putU64(out, MAGIC.size, baseTsMs)
        return out
    }

    fun baseTs(bytes: ByteArray): Long? {
        // A file that is too short or has a different magic yields null, which decodeAll turns
        // into an empty list.
        if (bytes.size < HEADER_BYTES) return null
        for (i in MAGIC.indices) {
            if (bytes[i] != MAGIC[i]) return null
        }
        return getU64(bytes, MAGIC.size)
    }

    fun encodeRecord(prevTsMs: Long, s: SeriesSample): ByteArray {
        val b = ByteArray(RECORD_BYTES)
        // For example, prev 1000 and ts 1500 store 500. A timestamp earlier than prevTsMs stores
        // 0.
        putU32(b, 0, (s.tsMs - prevTsMs).coerceIn(0, 0xFFFFFFFFL))
        putU16x100(b, 4, s.socPct)
        putU16x100(b, 6, s.sohPct)
        putU16x100(b, 8, s.ahr)
        // Values are truncated to hundredths, so 87.456 is stored as 8745 and decoded as 87.45.
        putU16x100(b, 10, s.hxPct)
        putU16x100(b, 12, s.packVolts)
        putU16x100(b, 14, s.busVolts)
        putU16(b, 16, s.aux12vMv)
        putU16(b, 18, s.insulationKohm)
        for (i in 0 until 4) {
            val t = s.tempsC.getOrNull(i)
            // toInt() truncates toward zero.
            putI16(b, 20 + i * 2, if (t == null) -0x8000 else (t * 10).toInt().coerceIn(-32767, 32767))
        }
        // Int.MIN_VALUE is the null sentinel. 51.5 degrees is stored as 515000000.
        putI32(b, 28, if (s.lat == null) Int.MIN_VALUE else (s.lat * 1e7).toInt())
        putI32(b, 32, if (s.lon == null) Int.MIN_VALUE else (s.lon * 1e7).toInt())
        // 12.34 m/s is stored as 123 and decoded as 12.3. The clamp stops below 0xFFFF, which
        // means null.
        putU16(b, 36, s.speedMps?.let { (10 * it).toInt().coerceIn(0, 65534) })
        // On decode, an ordinal outside CarState's range becomes UNKNOWN.
        b[38] = s.state.ordinal.toByte()
        b[39] = if (s.lat != null && s.lon != null) 1 else 0 // hasGPS flag
        for (i in 0 until 96) { // cell voltages u16 mV, 0=missing
            val c = s.cellsMv.getOrNull(i)
            // Readings outside 1..4999 are stored as 0, so they decode as null just like absent
            // cells. The last cell ends at byte 40 + 96*2 = 232, which is RECORD_BYTES.
            putU16(b, 40 + i * 2, if (c == null || c !in 1..4999) 0 else c)
        }
        return b
    }

    /** Decode a whole series file (header + packed records). Empty if headerless. */
    fun decodeAll(bytes: ByteArray): List<SeriesSample> {
        val base = baseTs(bytes) ?: return emptyList()
        val out = mutableListOf<SeriesSample>()
        var prev = base
        var first = true
        var off = HEADER_BYTES
        // Trailing bytes that do not fill a whole record are ignored.
        while (off + RECORD_BYTES <= bytes.size) {
            val delta = getU32(bytes, off)
            // The first record takes its time from the header and ignores its own stored delta.
            // Later records add their delta to the previous time.
            val ts = if (first) base else prev + delta
            first = false
            out.add(decodeRecord(bytes, off, ts))
            prev = ts
            off += RECORD_BYTES
        }
        return out
    }

    // -- internals ---------------------------------------------------------

    /** Byte offsets mirror [encodeRecord] (hasGPS flag@39, cells@40..231). */
    private fun decodeRecord(b: ByteArray, off: Int, tsMs: Long): SeriesSample {
        // 0xFFFF marks null. For example, 4550 is decoded as 45.5.
        fun scaled(o: Int): Double? = getU16(b, off + o).let { if (it == 0xFFFF) null else it / 100.0 }
        fun plain(o: Int): Int? = getU16(b, off + o).let { if (it == 0xFFFF) null else it }
        val temps = List(4) { i ->
            val v = getI16(b, off + 20 + i * 2)
            if (v == -0x8000) null else v / 10.0
        }
        val lat = getI32(b, off + 28)
        val lon = getI32(b, off + 32)
        val cells = List(96) { i -> val v = getU16(b, off + 40 + i * 2); if (v == 0) null else v }
        return SeriesSample(
            tsMs = tsMs,
            socPct = scaled(4),
            sohPct = scaled(6),
            ahr = scaled(8),
            hxPct = scaled(10),
            packVolts = scaled(12),
            busVolts = scaled(14),
            tempsC = temps,
            aux12vMv = plain(16),
            insulationKohm = plain(18),
            cellsMv = cells,
            lat = if (lat == Int.MIN_VALUE) null else lat / 1e7,
            lon = if (lon == Int.MIN_VALUE) null else lon / 1e7,
            speedMps = plain(36)?.let { it / 10.0 },
            state = CarState.values().getOrElse(b[off + 38].toInt() and 0xFF) { CarState.UNKNOWN },
        )
    }

    // Unsigned u16/u32/u64 put; values are pre-clamped so & mask is safe.
    private fun putU16(b: ByteArray, off: Int, v: Int?) {
        // Null is written as 0xFFFF, with the low byte first.
        val u = v ?: 0xFFFF
        b[off] = (u and 0xff).toByte()
        b[off + 1] = ((u shr 8) and 0xff).toByte()
    }

    private fun putU16x100(b: ByteArray, off: Int, v: Double?) {
        // The clamp keeps real values below the 0xFFFF null sentinel. Negative values are stored
        // as 0.
        if (v == null) putU16(b, off, null) else putU16(b, off, (v * 100).toInt().coerceIn(0, 65534))
    }

    private fun putI16(b: ByteArray, off: Int, v: Int) {
        b[off] = (v and 0xff).toByte()
        b[off + 1] = ((v shr 8) and 0xff).toByte()
    }

    private fun putU32(b: ByteArray, off: Int, v: Long) {
        for (i in 0 until 4) b[off + i] = ((v shr (8 * i)) and 0xff).toByte()
    }

    /**
     * Masking keeps the 32-bit two's-complement form, so -1 becomes 0xFFFFFFFF.
     */
    private fun putI32(b: ByteArray, off: Int, v: Int) = putU32(b, off, v.toLong() and 0xFFFFFFFFL)

    private fun putU64(b: ByteArray, off: Int, v: Long) {
        for (i in 0 until 8) b[off + i] = ((v shr (8 * i)) and 0xff).toByte()
    }

    // Unsigned reads return non-negative Int/Long (values fit by field width).
    private fun getU16(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8)

    /**
     * Sign-extends the value, so 0xFF85 is read as -123.
     */
    private fun getI16(b: ByteArray, off: Int): Int = getU16(b, off).let { if (it >= 0x8000) it - 0x10000 else it }

    private fun getU32(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = v or ((b[off + i].toLong() and 0xff) shl (8 * i))
        return v
    }

    /**
     * Taking the low 32 bits restores the signed value, so 0xFFFFFFFF is read as -1.
     */
    private fun getI32(b: ByteArray, off: Int): Int = getU32(b, off).toInt() // bit-identical reinterpret

    private fun getU64(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = v or ((b[off + i].toLong() and 0xff) shl (8 * i))
        return v
    }
}
