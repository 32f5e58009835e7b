/*
 * Holds the outcome of one pack test and turns its verdict into a sentence for the user.
 * verdictText picks the wording by verdict, filling in the load spread, worst pair and that pair's
 * deviation, which is formatted by fmtDev. The inconclusive case is further split on whether
 * loadSamples fell below PackTestEngine.MIN_LOAD_SAMPLES.
 */
package tech.ixrador.leafscope

import java.util.Locale

data class PackTestRecord(
    val startMs: Long,
    val endMs: Long,
    val startSoc: Double,
    val endSoc: Double,
    val totalSamples: Int,
    val loadSamples: Int,
    val restSpreadMv: Int?,
    val maxLoadSpreadMv: Int?,
    val sustainedHighSamples: Int,
    val worstPair: Int?,
    val worstPairDeviationMv: Double?,
    val verdict: PackVerdict,
    val endReason: String,
) {
    /** The user-facing verdict sentence. */
    val verdictText: String
        get() = when (verdict) {
            PackVerdict.MODULE_SWAP_WORTH_IT -> {
                val dev = fmtDev(worstPairDeviationMv)
                "Targeted module swap looks worth it: under load the spread hit " +
                    "$maxLoadSpreadMv mV and pair #$worstPair did most of the sagging " +
                    "(averaging $dev mV below the pack). One weak module is holding the " +
                    "rest back."
            }
            PackVerdict.UNIFORM_AGING ->
                "The pack is aging uniformly: even under load the spread stayed at " +
                    "$maxLoadSpreadMv mV with no single pair sagging away from the rest. " +
                    "A module swap would be money wasted — the whole pack is tired together."
            PackVerdict.INCONCLUSIVE -> when {
                // Too few load samples are blamed first; otherwise the sentence reports the spread
                // that was reached without any pair dominating.
                loadSamples < PackTestEngine.MIN_LOAD_SAMPLES ->
                    "Inconclusive — only $loadSamples load samples were captured (the test " +
                        "needs at least 12). Drive a few hills " +
                        "or accelerate briskly a few times and run it again."
                else ->
                    "Inconclusive — the spread reached $maxLoadSpreadMv mV under load but no " +
                        "single pair dominated the sag. More load samples, or a second test, " +
                        "would sharpen this."
            }
        }

    companion object {
        /**
         * Rounds to a whole number with Locale.US so the digits don't depend on the device locale,
         * e.g. 42.6 gives "43"; null gives an em dash.
         */
        fun fmtDev(v: Double?): String =
            v?.let { "%.0f".format(Locale.US, it) } ?: "—"
    }
}
