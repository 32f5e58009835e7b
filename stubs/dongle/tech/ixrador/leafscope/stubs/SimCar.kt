// Stand-in for the ELM327 dongle and the Nissan LEAF behind it (a device not available here):
// the simulated car. The caller sets its fields; respond() builds what the LBC (79B), VCM (797)
// and OBD engine ECU (7E0) would answer, encoded as the exact inverse of LeafProtocol's decoding,
// and advance() moves the SOC with time while charging or driving. LeafDongle puts the answers
// on the CAN side of the ELM327.
package tech.ixrador.leafscope.stubs

import kotlin.math.roundToInt

/** One stored fault: the code as the app prints it ("P3196"), the UDS status and failure-type bytes. */
data class SimDtc(val code: String, val status: Int = 0x09, val failureType: Int = 0)

data class SimCar(
    var socPct: Double = 62.5,
    var ahr: Double = 27.2,
    var hxPct: Double = 45.1,
    var sohPct: Double = 41.0,
    // Cell 74 (index 73) is the weakest by default.
    var cellsMv: List<Int> = List(96) { if (it == 73) 3890 else 3900 + it * 7 % 13 },
    var tempsC: List<Double> = listOf(21.4, 21.4, 20.4, 21.4),
    var aux12vMv: Int = 12_600,
    var insulationKohm: Int = 4_500,
    var packSerial: String = "2ZE0A12B0123456",
    // UDS 19 02 picks codes by status mask as the ECU does: mask 0E (the app's current read)
    // takes bits 1..3, FF (its history pass) takes any bit, so status 0x20 is history only.
    var lbcDtcs: List<SimDtc> = emptyList(),
    var vcmDtcs: List<SimDtc> = emptyList(),
    var obdStored: List<String> = emptyList(),     // mode 03
    var obdPending: List<String> = emptyList(),    // mode 07
    // "<tx header> <request>" to an NRC, e.g. "797 19020E" to 0x11: that request gets 7F <sid> <nrc>.
    var negative: Map<String, Int> = emptyMap(),
    // The car is asleep: the dongle still answers AT commands but every CAN request gets NO DATA.
    var silent: Boolean = false,
    var charging: Boolean = false,
    var driving: Boolean = false,
    var chargeKw: Double = 6.6,
    var driveKw: Double = 10.0,
) {
    // Cells follow the SOC at about 6 mV per percent; the fraction is carried between steps.
    private var mvCarry = 0.0

    /** Moves the car on by [ms]: SOC rises while charging and falls while driving. */
    fun advance(ms: Long) {
        if (ms <= 0) return
        // Pack energy from Ahr at the nominal 360 V, so a worn pack moves faster per kW.
        val kw = if (charging) chargeKw else if (driving) -driveKw else return
        val next = (socPct + kw / (ahr * 0.36) * 100.0 * ms / 3_600_000.0).coerceIn(0.0, 100.0)
        mvCarry += (next - socPct) * 6.0
        socPct = next
        val whole = mvCarry.toInt()
        if (whole != 0) { cellsMv = cellsMv.map { it + whole }; mvCarry -= whole }
    }

    /** The ECU's ISO-TP payload for [req] (hex) sent with header [tx], or null when no ECU has that id. */
    fun respond(tx: String, req: String): ByteArray? {
        val sid = req.take(2).toInt(16)
        negative["$tx $req"]?.let { return bytes(0x7F, sid, it) }
        return when (tx) {
            "79B" -> when {
                req.length == 4 && sid == 0x21 -> group(req.substring(2).toInt(16)) ?: bytes(0x7F, 0x21, 0x12)
                req.startsWith("1902") && req.length == 6 -> uds19(lbcDtcs, req.substring(4).toInt(16))
                else -> bytes(0x7F, sid, 0x11)
            }
            "797" -> if (req.startsWith("1902") && req.length == 6) uds19(vcmDtcs, req.substring(4).toInt(16))
                     else bytes(0x7F, sid, 0x11)
            "7E0" -> when (req) {
                "03" -> obd(0x43, obdStored)
                "07" -> obd(0x47, obdPending)
                else -> bytes(0x7F, sid, 0x11)
            }
            else -> null
        }
    }

    // LBC groups: [61 gg] + data; offsets below are LeafProtocol's, counted from the data start.
    private fun group(g: Int): ByteArray? {
        val d = when (g) {
            0x01 -> ByteArray(39).also {
                put(it, 20, 2, aux12vMv); put(it, 22, 2, insulationKohm)
                put(it, 26, 2, (hxPct * 100).roundToInt())
                put(it, 29, 3, (socPct * 10_000).roundToInt()); put(it, 33, 3, (ahr * 10_000).roundToInt())
            }
            0x02 -> ByteArray(196).also {
                cellsMv.take(96).forEachIndexed { i, mv -> put(it, i * 2, 2, mv) }
                // Pack and bus voltage in hundredths of a volt: the cell sum.
                val packCv = cellsMv.take(96).sum() / 10
                put(it, 192, 2, packCv); put(it, 194, 2, packCv)
            }
            // Sensors at a 3-byte stride: raw u16 (°C = (raw - 710) * -0.102), then whole °C.
            0x04 -> ByteArray(31).also {
                tempsC.take(4).forEachIndexed { i, c ->
                    put(it, i * 3, 2, (710 - c / 0.102).roundToInt()); it[i * 3 + 2] = c.roundToInt().toByte()
                }
            }
            0x03 -> ByteArray(22)
            0x05 -> ByteArray(44)
            0x06 -> ByteArray(22)
            0x61 -> ByteArray(22).also {
                put(it, 2, 2, (sohPct * 100).roundToInt()); put(it, 5, 2, (sohPct * 100).roundToInt())
            }
            0x84 -> packSerial.toByteArray(Charsets.US_ASCII)
            else -> return null
        }
        return bytes(0x61, g) + d
    }

    // [59 02 availability mask] + (code, failure type, status) for each code the mask picks.
    private fun uds19(dtcs: List<SimDtc>, mask: Int): ByteArray =
        bytes(0x59, 0x02, 0xFF) + dtcs.filter { it.status and mask != 0 }
            .flatMap { code(it.code).toList() + bytes(it.failureType, it.status).toList() }.toByteArray()

    // [mode + 40, count] + the codes.
    private fun obd(resp: Int, codes: List<String>): ByteArray =
        bytes(resp, codes.size) + codes.flatMap { code(it).toList() }.toByteArray()

    private companion object {
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

        fun put(a: ByteArray, off: Int, n: Int, v: Int) {
            for (i in 0 until n) a[off + i] = (v shr (8 * (n - 1 - i))).toByte()
        }

        // Inverse of LeafProtocol.formatDtcCode: letter in bits 7..6, first digit in 5..4.
        fun code(c: String): ByteArray {
            val d = { i: Int -> Character.digit(c[i], 16) }
            return bytes(("PCBU".indexOf(c[0]) shl 6) or (d(1) shl 4) or d(2), (d(3) shl 4) or d(4))
        }
    }
}
