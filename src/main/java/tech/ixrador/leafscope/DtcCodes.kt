package tech.ixrador.leafscope

/**
 * Words for diagnostic trouble codes: the UDS status byte (ISO 14229-1) in technical and plain
 * form, and a short description of a code. Only codes that matter for the LEAF's battery and
 * high-voltage system are listed; anything else gets a description from its family.
 */
object DtcCodes {

    // UDS DTC status bits, lowest first.
    private val STATUS_BITS = listOf(
        "testFailed",
        "testFailedThisOperationCycle",
        "pendingDTC",
        "confirmedDTC",
        "testNotCompletedSinceLastClear",
        "testFailedSinceLastClear",
        "testNotCompletedThisOperationCycle",
        "warningIndicatorRequested",
    )

    /** Status byte and the names of its set bits, e.g. "0x09 testFailed,confirmedDTC". */
    fun statusText(status: Int): String {
        val set = STATUS_BITS.filterIndexed { i, _ -> status and (1 shl i) != 0 }
        return "0x%02X %s".format(status and 0xFF, if (set.isEmpty()) "no bits set" else set.joinToString(","))
    }

    /**
     * What the status means for the owner. Failing now outranks stored, stored outranks pending:
     * a code can carry all three bits and the most urgent is the one worth saying.
     */
    fun statusPlain(status: Int): String {
        val state = when {
            status and 0x01 != 0 -> "active right now"
            status and 0x08 != 0 -> "stored from an earlier fault, not active right now"
            status and 0x04 != 0 -> "seen once, waiting to be confirmed"
            status and 0x20 != 0 -> "failed at some point since the codes were last cleared"
            else -> "logged, with no failure recorded"
        }
        return if (status and 0x80 != 0) "$state (warning light requested)" else state
    }

    // SAE J2012 meanings of the codes the LBC and VCM are most likely to report.
    private val KNOWN = mapOf(
        "P0A1F" to "Battery energy control module (the battery controller itself)",
        "P0A7E" to "High-voltage battery over temperature",
        "P0A7F" to "High-voltage battery pack deterioration",
        "P0A80" to "Replace high-voltage battery pack",
        "P0AA6" to "High-voltage system isolation fault (insulation leak to the body)",
        "P0AFA" to "High-voltage battery system voltage low",
        "P0562" to "12 V system voltage low",
        "P0563" to "12 V system voltage high",
        "U1000" to "CAN communication circuit (modules not hearing each other)",
    )

    /** Plain description of [code]; unknown codes are described by their family. */
    fun describe(code: String): String {
        KNOWN[code]?.let { return it }
        // The digit after the letter separates standard codes (0, 2) from maker-specific ones.
        val specific = code.getOrNull(1) == '1' || code.getOrNull(1) == '3'
        val family = when (code.firstOrNull()) {
            'P' -> "Powertrain"
            'C' -> "Chassis"
            'B' -> "Body"
            'U' -> "Network/communication"
            else -> return "Unrecognised code"
        }
        return if (specific) "$family code specific to Nissan — check a LEAF service manual"
        else "$family code (generic) — look it up by number"
    }
}
