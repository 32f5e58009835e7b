package tech.ixrador.leafscope

/**
 * Orchestrates one diagnostic session against a LEAF over an [ElmTransport].
 *
 * Headers:
 *  - Group polls go to the LBC: `ATSH 79B`, `ATFCSH 79B`, RX filter `7BB`.
 *  - The VCM is addressed with `ATSH 797`, `ATFCSH 797`, RX `79A`.
 *  - OBD-II requests go to `7E0`, RX `7E8`.
 *  - After another ECU has been addressed, the LBC headers are set again before
 *    group polls.
 *
 * Every step is logged through [SessionLog] for later sharing.
 */
class LeafSession(private val elm: ElmClient) {

    companion object {
        const val LBC_TX = "79B"; const val LBC_RX = "7BB"
        const val VCM_TX = "797"; const val VCM_RX = "79A"
        const val OBD_TX = "7E0"; const val OBD_RX = "7E8"

        /**
         * Groups that get a retry in pollGroups.
         */
        private val PARSED_GROUPS = setOf(1, 2, 4, 0x61)
    }

    enum class State { DISCONNECTED, CONNECTING, READY, ERROR }

    var state: State = State.DISCONNECTED
        private set
    var lastError: String? = null
        private set

    private var currentRxId = LBC_RX

    /**
     * Connect to the adapter and bring the battery controller up.
     * Returns true when the LBC answered a `2101` probe.
     */
    @Synchronized
    fun connectAndInit(transport: ElmTransport): Boolean {
        state = State.CONNECTING
        lastError = null
        try {
            SessionLog.note("session start — transport: ${transport.label}")
            elm.connect(transport)
            // ATZ restarts the adapter, so it gets a longer timeout and a pause before the next
            // command.
            elm.command("ATZ", timeoutMs = 8_000L)     // full reset
            Thread.sleep(500)
            elm.command("ATE0")                        // no echo
            elm.command("ATL0")                        // no linefeed
            elm.command("ATS0")                        // no spaces
            elm.command("ATH1")                        // show ECU headers — we filter by them
            elm.command("ATSP6")                       // ISO 15765-4, CAN 11-bit 500k
            setEcu(LBC_TX, LBC_RX)
            SessionLog.note("ELM init complete; probing LBC with 2101")
            val probe = elm.command("2101", timeoutMs = 6_000L)
            val payload = IsoTp.payload(probe, LBC_RX)
            // A positive reply to service 21 starts with 0x61 (0x21 + 0x40), followed by the
            // requested group number, here 01.
            if (payload != null && payload.size >= 2 && payload[0].toInt() and 0xFF == 0x61 &&
                payload[1].toInt() and 0xFF == 0x01) {
                SessionLog.note("LBC probe OK (${payload.size} payload bytes)")
                state = State.READY
                return true
            }
            lastError = "The battery controller didn't answer (car awake? adapter seated?) — see log"
            SessionLog.note("LBC probe FAILED: $lastError")
            state = State.ERROR
            return false
        } catch (e: Exception) {
            lastError = "connect/init failed: ${e.message}"
            // lastError was set on the line above, so it is not null here.
            SessionLog.note(lastError!!)
            state = State.ERROR
            return false
        }
    }

    @Synchronized
    fun disconnect() {
        elm.close()
        state = State.DISCONNECTED
    }

    private fun setEcu(tx: String, rx: String) {
        elm.command("ATSH $tx")
        elm.command("ATFCSH $tx")
        // ISO-TP flow-control frame: 0x30 is ContinueToSend, block size 0 means no further flow
        // control, and separation time 0 means no gap between consecutive frames.
        elm.command("ATFCSD 30 00 00")
        // Mode 1 sends the header and data set just above, so both must be set before this line.
        elm.command("ATFCSM 1")
        // request() extracts payloads only from frames with this RX id, so it must change together
        // with the TX header above.
        currentRxId = rx
        SessionLog.note("ECU headers set: TX=$tx RX=$rx")
    }

    private fun request(reqHex: String, timeoutMs: Long = 6_000L): ByteArray? {
        val resp = elm.command(reqHex, timeoutMs)
        val payload = IsoTp.payload(resp, currentRxId)
        if (payload == null) SessionLog.note("request $reqHex: no parseable ISO-TP payload from $currentRxId (raw in log)")
        return payload
    }

    /** Result of one battery data poll (all LBC groups). */
    data class BatteryData(
        val group1: LeafProtocol.Group1?,
        val cells: LeafProtocol.Cells?,
        val tempsC: List<Double?>?,
        val group61: LeafProtocol.Group61?,
        val groupLengths: Map<Int, Int?>,   // group -> payload byte count, null when the group failed
        val errors: List<String>
    )

    /** Poll the core battery groups from the LBC. */
    @Synchronized
    fun pollBattery(): BatteryData = pollGroups(CapturePolicy.ALL_GROUPS)

    /** Poll a caller-chosen set of groups from the LBC. */
    @Synchronized
    fun pollGroups(groups: List<Int>): BatteryData {
        /**
         * error() throws IllegalStateException rather than returning an empty result.
         */
        if (!elm.isConnected) error("not connected")
        /**
         * Headers are resent only when the last setEcu targeted another ECU. request() filters
         * replies by currentRxId, so polling with stale headers would find no LBC payload.
         */
        if (currentRxId != LBC_RX) setEcu(LBC_TX, LBC_RX)

        val errors = mutableListOf<String>()
        val lengths = mutableMapOf<Int, Int?>()
        var g1: LeafProtocol.Group1? = null
        var cells: LeafProtocol.Cells? = null
        var tempsC: List<Double?>? = null
        var g61: LeafProtocol.Group61? = null

        for (g in groups) {
            // The group is formatted as two hex digits, e.g. 4 gives "2104" and 0x61 gives "2161".
            val reqHex = "21" + "%02X".format(g)
            // Groups 02 and 61 get 12 s instead of 6 s, on both the first attempt and the retry.
            val baseTimeout = if (g == 0x02 || g == 0x61) 12_000L else 6_000L
            var payload = request(reqHex, baseTimeout)
            // One retry for the groups we actually parse.
            if (payload == null && g in PARSED_GROUPS) {
                SessionLog.note("group %02X: no payload — retrying once".format(g))
                payload = request(reqHex, baseTimeout)
            }
            // Byte 1 must echo the requested group, so a reply for a different group is never
            // stored under this one.
            if (payload != null && payload.size >= 2 &&
                payload[0].toInt() and 0xFF == 0x61 && payload[1].toInt() and 0xFF == g) {
                // Drops the 0x61 and group bytes. Lengths and parsers see only the data, e.g. a
                // 40-byte payload gives 38.
                val data = payload.copyOfRange(2, payload.size)
                lengths[g] = data.size
                SessionLog.note("group %02X OK: %d bytes: %s".format(g, data.size, data.toHex()))
                when (g) {
                    0x01 -> { g1 = LeafProtocol.parseGroup1(data); SessionLog.note("parsed G1: SOC=${g1.socPct} AHr=${g1.ahr} Hx=${g1.hxPct} SOHcalc=${g1.sohCalcPct} aux12v=${g1.aux12vMv} insul=${g1.insulationKohm}") }
                    0x02 -> { cells = LeafProtocol.parseGroup2(data); SessionLog.note("parsed G2: validCells=${cells.valid.size} min=${cells.minMv} max=${cells.maxMv} spread=${cells.spreadMv} packV=${cells.packVolts}") }
                    0x04 -> { tempsC = LeafProtocol.parseGroup4(data); SessionLog.note("parsed G4: temps=$tempsC") }
                    0x61 -> { g61 = LeafProtocol.parseGroup61(data); SessionLog.note("parsed G61: SOH=${g61.sohPct} SOHraw=${g61.sohRawPct} len=${g61.rawLength}") }
                    // Bytes outside printable ASCII are shown as '.'.
                    0x84 -> { SessionLog.note("G84 pack serial (ascii): " + data.map { b -> val c = b.toInt(); if (c in 0x20..0x7E) c.toChar() else '.' }.joinToString("")) }
                }
            } else {
                // A null length marks a failed group, unlike a group that answered with zero data
                // bytes.
                lengths[g] = null
                val desc = "group %02X".format(g)
                if (payload != null && LeafProtocol.isNegativeResponse(payload)) {
                    errors.add("$desc: ${LeafProtocol.describeNegativeResponse(payload)}")
                } else {
                    errors.add("$desc: no valid 61 ${"%02X".format(g)} response (see log)")
                }
                SessionLog.note("$desc FAILED")
            }
        }
        return BatteryData(g1, cells, tempsC, g61, lengths, errors)
    }

    // --- DTCs --------------------------------------------------------------

    /** UDS `1902<mask>` on one ECU; returns parsed codes and appends to [log]. */
    private fun udsReadSection(log: StringBuilder, title: String,
                               simple: StringBuilder, plainTitle: String,
                               mask: String): List<LeafProtocol.Dtc> {
        log.append("== $title — UDS 19 02 $mask ==\n")
        simple.append("$plainTitle\n")
        val payload = request("1902$mask")
        if (payload == null) {
            log.append("no response (see log)\n")
            simple.append("  Didn't answer this time — the full detail is in the session log.\n")
            return emptyList()
        }
        if (LeafProtocol.isNegativeResponse(payload)) {
            log.append(LeafProtocol.describeNegativeResponse(payload)).append('\n')
            simple.append("  This check isn't supported here — the full detail is in the session log.\n")
            return emptyList()
        }
        val dtcs = LeafProtocol.parseUds19Report(payload)
        if (dtcs.isEmpty()) {
            log.append("no DTCs reported\n")
            simple.append("  No fault codes.\n")
        }
        for (d in dtcs) {
            log.append("${d.code}  [${DtcCodes.statusText(d.status)}]\n")
            log.append("    ${DtcCodes.describe(d.code)}\n")
            simple.append("  ${d.code} — ${DtcCodes.statusPlain(d.status)}\n")
            simple.append("    ${DtcCodes.describe(d.code)}\n")
        }
        return dtcs
    }

    /**
     * Full DTC sweep:
     *  1. LBC (79B): `1902 0E` current + `1902 FF` history pass
     *  2. VCM (797 via 79A): `1902 0E`
     *  3. OBD-II (7E0): mode 03 stored, mode 07 pending
     *  4. LBC headers set again
     *
     * History codes already in the main LBC list are left out, and OBD codes already
     * seen in the VCM UDS read are marked as duplicates.
     *
     * The [SessionLog] gets the full technical report; the returned string is the
     * plain-English report.
     */
    @Synchronized
    fun readDtcs(): String {
        if (!elm.isConnected) error("not connected")
        val log = StringBuilder()
        val simple = StringBuilder()

        // 1. LBC
        setEcu(LBC_TX, LBC_RX)
        val lbcMain = udsReadSection(log, "LBC (HV battery, 79B)", simple, "Battery controller", "0E")

        // 1b. LBC history pass: mask FF, failure-related bits only, codes not already listed
        log.append("\n== LBC — history pass (mask FF, failure bits only) ==\n")
        simple.append("\nOlder codes from the battery's memory\n")
        val histPayload = request("1902FF")
        if (histPayload == null) {
            log.append("no response (see log)\n")
            simple.append("  Couldn't read the older codes this time.\n")
        } else if (LeafProtocol.isNegativeResponse(histPayload)) {
            log.append(LeafProtocol.describeNegativeResponse(histPayload)).append('\n')
            simple.append("  Couldn't read the older codes this time.\n")
        } else {
            val mainSet = lbcMain.map { it.code }.toSet()
            val hist = LeafProtocol.parseUds19Report(histPayload)
                .filter { it.status and 0x2F != 0 }    // any failure-related status bit
                .filter { it.code !in mainSet }
            if (hist.isEmpty()) {
                log.append("nothing beyond the main list\n")
                simple.append("  Nothing older beyond the list above.\n")
            }
            // Only the first 80 codes are listed; the count below and the log note use the full
            // size.
            for (d in hist.take(80)) {
                log.append("${d.code}  [${DtcCodes.statusText(d.status)}]\n")
                simple.append("  ${d.code} — ${DtcCodes.statusPlain(d.status)}\n")
            }
            if (hist.size > 80) {
                log.append("…and ${hist.size - 80} more (see log)\n")
                simple.append("  …and ${hist.size - 80} more (full list in the session log)\n")
            }
            SessionLog.note("LBC history pass: ${hist.size} extra codes with failure history")
        }

        // 2. VCM
        simple.append('\n')
        setEcu(VCM_TX, VCM_RX)
        val vcmUds = udsReadSection(log, "VCM (797)", simple, "The car's main computer", "0E")

        // 3. OBD-II
        setEcu(OBD_TX, OBD_RX)
        log.append("\n== VCM via OBD (7E0) — Mode 03 (stored) / 07 (pending) ==\n")
        // Seeded with the VCM UDS codes. Each OBD code is added too, so a code in both mode 03 and
        // mode 07 is marked as a duplicate the second time.
        val seen = vcmUds.map { it.code }.toMutableSet()
        val obdExtra = StringBuilder()
        for (mode in listOf(0x03, 0x07)) {
            // toString(16) yields "3" or "7", giving requests "03" and "07".
            val p = request("0" + mode.toString(16))
            if (p == null) { log.append("mode 0${mode.toString(16)}: no response\n"); continue }
            if (LeafProtocol.isNegativeResponse(p)) { log.append("mode 0${mode.toString(16)}: ${LeafProtocol.describeNegativeResponse(p)}\n"); continue }
            val codes = LeafProtocol.parseObdModeCodes(p, mode)
            if (codes.isEmpty()) log.append("mode 0${mode.toString(16)}: none\n")
            for (c in codes) {
                val dup = if (c in seen) " (dup of UDS read)" else ""
                seen += c
                log.append("$c$dup\n    ${DtcCodes.describe(c)}\n")
                // Only codes not seen before reach the plain report; duplicates appear only in the
                // technical log.
                if (dup.isEmpty()) obdExtra.append("  $c\n    ${DtcCodes.describe(c)}\n")
            }
        }
        if (obdExtra.isNotEmpty()) {
            simple.append("\nAlso found on a second check\n")
            simple.append(obdExtra)
        }
        // 4. back to LBC addressing
        setEcu(LBC_TX, LBC_RX)
        SessionLog.note("DTC REPORT:\n$log")
        // Trailing blank lines are trimmed so the report always ends with exactly one newline.
        return simple.toString().trimEnd() + "\n"
    }
}
