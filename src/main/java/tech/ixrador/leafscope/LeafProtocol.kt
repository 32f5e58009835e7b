package tech.ixrador.leafscope

/**
 * Pure parsing for Nissan Leaf ECU poll responses.
 *
 * A truncated read produces short responses that must yield null fields, never a
 * crash.
 */
object LeafProtocol {

    /** Nominal Ah of a new 24 kWh pack. */
    const val NEW_CAR_AH_24KWH = 66.0

    private fun u16(p: ByteArray, off: Int): Int =
        ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)

    private fun u24(p: ByteArray, off: Int): Int =
        ((p[off].toInt() and 0xFF) shl 16) or
            ((p[off + 1].toInt() and 0xFF) shl 8) or
            (p[off + 2].toInt() and 0xFF)

    data class Group1(
        val socPct: Double?,        // p[29..31]/10000, %, sane 0..100.5
        val ahr: Double?,           // p[33..35]/10000, Ah, plausibility-bound only [0..250]
        val hxPct: Double?,         // p[26..27]/100, %, [0..250]
        val aux12vMv: Int?,         // p[20..21], mV, sane 6000..20000
        val insulationKohm: Int?,   // p[22..23], kOhm, [0..10000]
        val rawLength: Int,         // length of the parsed payload
    ) {
        /** SOH estimate: AHR relative to the Ah of a new 24 kWh pack. */
        val sohCalcPct: Double? get() = ahr?.let { it / NEW_CAR_AH_24KWH * 100.0 }
    }

    /**
     * Parse a group 1 response. Every extraction is guarded by the actual length
     * and a plausibility range, so a truncated read yields null fields and never throws.
     */
    fun parseGroup1(p: ByteArray): Group1 {
        // bytes = 2 reads a big-endian u16, 3 a big-endian u24
        fun inRange(off: Int, bytes: Int, divisor: Double, lo: Double, hi: Double): Double? {
            if (p.size < off + bytes) return null
            // Example: bytes 0x01 0x86 0xA0 read as u24 give 100000, and divided by 10000 that is
            // 10.0 %.
            val v = (if (bytes == 3) u24(p, off) else u16(p, off)) / divisor
            return v.takeIf { it in lo..hi }
        }

        val hx = inRange(off = 26, bytes = 2, divisor = 100.0, lo = 0.0, hi = 250.0)
        val soc = inRange(off = 29, bytes = 3, divisor = 10000.0, lo = 0.0, hi = 100.5)
        val ahr = inRange(off = 33, bytes = 3, divisor = 10000.0, lo = 0.0, hi = 250.0)
        // Needs 22 bytes to read offsets 20..21; 23 and 24 bytes follow the same rule below.
        val aux12vMv = if (p.size <= 21) null else u16(p, 20).takeIf { it in 6000..20000 }
        val insulationKohm =
            if (p.size <= 23) null else u16(p, 22).takeIf { it in 0..10000 }

        return Group1(
            socPct = soc,
            ahr = ahr,
            hxPct = hx,
            aux12vMv = aux12vMv,
            insulationKohm = insulationKohm,
            rawLength = p.size,
        )
    }

    data class Group61(
        val sohPct: Double?,    // p[2..3]/100, SOH %, [0..120]
        val sohRawPct: Double?, // p[5..6]/100, kept raw, [0..120]
        val rawLength: Int,     // length of the parsed payload
    )

    /**
     * Parse a group 61 response: p[2..3] and p[5..6] as big-endian u16 / 100,
     * each bounded to [0..120]; missing or implausible values become null.
     */
    fun parseGroup61(p: ByteArray): Group61 {
        fun inRange(off: Int): Double? {
            // The u16 needs off+2 bytes, so the second field at offset 5 needs at least 7 bytes.
            if (p.size <= off + 1) return null
            val v = u16(p, off) / 100.0
            return v.takeIf { it in 0.0..120.0 }
        }
        return Group61(sohPct = inRange(2), sohRawPct = inRange(5), rawLength = p.size)
    }

    data class Cells(
        val mv: List<Int?>, // index 0..95 = cells 1..96, mV; null = missing/invalid
        val packVolts: Double?,
        val busVolts: Double?,
    ) {
        val valid: List<Int> get() = mv.filterNotNull()
        val minMv: Int? get() = valid.minOrNull()
        val maxMv: Int? get() = valid.maxOrNull()
        val avgMv: Double? get() = valid.takeIf { it.isNotEmpty() }?.average()
        /**
         * Custom getters block smart casts, so the values are re-read with !!; each access
         * recomputes the whole list.
         */
        val spreadMv: Int? get() = if (minMv != null && maxMv != null) maxMv!! - minMv!! else null
        /** 0-based index of the weakest (min) valid cell. */
        val minIndex: Int? get() = minMv?.let { m -> mv.indexOfFirst { it == m } }.takeIf { it != -1 }
    }

    /**
     * Parse a group 2 cell-voltage response.
     * Cell N voltage = u16(p[(N-1)*2]) in millivolts; offsets 192..193 = pack
     * voltage, 194..195 = bus voltage, both in hundredths of a volt. Plausibility
     * filter 1500..4999 mV rejects sentinels.
     */
    fun parseGroup2(p: ByteArray): Cells {
        val mv = ArrayList<Int?>(96)
        for (i in 0 until 96) {
            val off = i * 2
            // A short payload still yields 96 entries, so list indices always match cell numbers.
            if (p.size < off + 2) { mv.add(null); continue }
            val v = u16(p, off)
            mv.add(v.takeIf { it in 1500..4999 })
        }
        // Pack voltage needs 194 bytes; e.g. a u16 of 36000 gives 360.0 V. Neither voltage has a
        // range check.
        val packV = if (p.size >= 194) u16(p, 192) / 100.0 else null
        val busV = if (p.size >= 196) u16(p, 194) / 100.0 else null
        return Cells(mv, packV, busV)
    }

    /**
     * Parse the group 4 battery temperature block: 4 sensors at a 3-byte stride,
     * first 2 bytes = big-endian raw value; °C = (raw - 710) * -0.102.
     * Returns 4 entries; a short read or raw outside 50..2500 (incl. 0xFFFF) -> null.
     */
    fun parseGroup4(p: ByteArray): List<Double?> {
        val tempsC = ArrayList<Double?>(4)
        for (i in 0 until 4) {
            val off = i * 3
            if (p.size < off + 2) { tempsC.add(null); continue }
            val raw = u16(p, off)
            // Raw 710 maps to 0.0 and raw 500 to (500-710)*-0.102 = 21.42; 0xFFFF (65535) falls
            // outside 50..2500 and becomes null.
            tempsC.add(raw.takeIf { it in 50..2500 }?.let { (it - 710) * -0.102 })
        }
        return tempsC
    }

    /**
     * Masking with 0xF keeps the index within 0..15 for any Int input.
     */
    private fun hexDigit(v: Int): Char = "0123456789ABCDEF"[v and 0xF]

    /** Decode one 2-byte DTC code: bits 7..6 of byte0 = letter family ('P PowerTrain', 'C Chassis', 'B Body', 'U Network'), bits 5..4 = first digit, remaining 12 bits = 3 hex digits. */
    fun formatDtcCode(b0: Int, b1: Int): String {
        val family = (b0 shr 6) and 0x3
        val letter = "PCBU"[family]
        val d1 = (b0 shr 4) and 0x3
        // hexDigit keeps only the low nibble, so passing all of b0 yields its bits 3..0; e.g.
        // b0=0x01, b1=0x23 gives "P0123".
        return "$letter$d1${hexDigit(b0)}${hexDigit(b1 shr 4)}${hexDigit(b1)}"
    }

    data class Dtc(val code: String, val failureType: Int, val status: Int)

    /**
     * UDS [19 02] reportDTCByStatusMask positive response:
     * [59][02][availability mask][(b0 b1 failureType status)]* ; zero codes skipped.
     */
    fun parseUds19Report(p: ByteArray): List<Dtc> {
        /**
         * Anything other than a positive 19 02 reply, including a negative 7F response, yields an
         * empty list.
         */
        if (p.size < 3 || (p[0].toInt() and 0xFF) != 0x59 || (p[1].toInt() and 0xFF) != 0x02) return emptyList()
        val out = ArrayList<Dtc>()
        var off = 3
        /**
         * A trailing record shorter than 4 bytes is dropped.
         */
        while (off + 4 <= p.size) {
            val b0 = p[off].toInt() and 0xFF
            val b1 = p[off + 1].toInt() and 0xFF
            val ft = p[off + 2].toInt() and 0xFF
            val st = p[off + 3].toInt() and 0xFF
            // An all-zero code pair is treated as padding and skipped, but its bytes still advance
            // the offset.
            if (b0 != 0 || b1 != 0) out.add(Dtc(formatDtcCode(b0, b1), ft, st))
            off += 4
        }
        return out
    }

    /** OBD-II DTC list response: [mode + 0x40][numCodes][(b0 b1) x n]; zero codes skipped. */
    fun parseObdModeCodes(p: ByteArray, mode: Int): List<String> {
        if (p.size < 2 || (p[0].toInt() and 0xFF) != mode + 0x40) return emptyList()
        val count = p[1].toInt() and 0xFF
        val avail = (p.size - 2) / 2
        // A count of 0, or one larger than the pairs present, falls back to every whole pair in
        // the payload, so a zero or overstated count never reads past the end.
        val n = if (count in 1..avail) count else avail
        val out = ArrayList<String>()
        for (i in 0 until n) {
            val b0 = p[2 + i * 2].toInt() and 0xFF
            val b1 = p[2 + i * 2 + 1].toInt() and 0xFF
            if (b0 != 0 || b1 != 0) out.add(formatDtcCode(b0, b1))
        }
        return out
    }

    /** True for a UDS/OBD-II negative response: [7F][service][NRC]. */
    fun isNegativeResponse(p: ByteArray): Boolean =
        p.isNotEmpty() && (p[0].toInt() and 0xFF) == 0x7F

    /** Human-readable decode of a negative response (NRC names per ISO 14229-1). */
    fun describeNegativeResponse(p: ByteArray): String {
        if (p.size < 3) return "negative response (truncated): ${p.toHex()}"
        val svc = p[1].toInt() and 0xFF
        val nrc = p[2].toInt() and 0xFF
        val name = when (nrc) {
            0x10 -> "generalReject"
            0x11 -> "serviceNotSupported"
            0x12 -> "subFunctionNotSupported"
            0x13 -> "incorrectMessageLengthOrInvalidFormat"
            0x22 -> "conditionsNotCorrect"
            0x31 -> "requestOutOfRange"
            0x33 -> "securityAccessDenied"
            0x78 -> "responsePending"
            else -> "unknown NRC"
        }
        return "negative response: service 0x%02X NRC 0x%02X (%s)".format(svc, nrc, name)
    }
}
