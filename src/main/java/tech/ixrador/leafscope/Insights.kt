/*
 * Turns one AnalyticsStats snapshot into a short, ordered list of Insight findings, each with a
 * title, body text and next step. evaluate first checks the sample count, then runs separate rule
 * blocks in a fixed order: load spread, per-pair deviation, health trend, parked 12V, temperature
 * spread and insulation. Matching blocks append to one shared mutable list. The weak-pair finding
 * stops the separate pair-deviation finding, an all-quiet entry is added only when nothing
 * matched, and the result is cut to five entries. Numbers are formatted with Locale.US, so
 * decimals always use a dot.
 */
package tech.ixrador.leafscope

import java.util.Locale

/**
 * Plain-English findings derived from the local analytics layer. Pure:
 * no Android deps, no reads outside [AnalyticsStats].
 *
 * Load spread, not rest spread, is treated as the weak-module signal;
 * rest spread is only quoted as a comparison point. Every insight
 * carries a concrete next step, and at most five are returned.
 */
object Insights {

    /** Below this many detailed samples the analytics are declared
     *  premature rather than allowed to make claims they can't back. */
    const val MIN_SAMPLES = 30

    /**
     * The result is never empty: it is either the lone not-enough-data entry, one or more rule
     * findings, or the all-quiet entry.
     */
    fun evaluate(s: AnalyticsStats): List<Insight> {
        // With 29 samples this returns one entry and no threshold is checked; at 30 samples the
        // rules run.
        if (s.sampleCount < MIN_SAMPLES) {
            return listOf(
                Insight(
                    id = "not-enough-data",
                    title = "Not enough data yet",
                    body = "Charge Cat has ${s.sampleCount} detailed samples so far. The deep " +
                        "analytics — spread under load, per-pair deviation, health trends — " +
                        "need drives and charges recorded at the new dense cadence before " +
                        "they can say anything honest.",
                    nextStep = "Drive and charge with the app connected; this fills in on its own.",
                )
            )
        }

        // Insertion order is the priority order, because the final take(5) keeps the first five
        // entries.
        val out = mutableListOf<Insight>()

        // Spread under load is the weak-module tell; rest spread is only
        // the comparison point.
        val p95 = s.loadSpreadP95Mv
        // A negative deviation means the pair sits below the pack mean, so the body text prints
        // fmt(-dev) to show a positive mV figure.
        val dev = s.worstPairDeviationMv
        // All three values must be present. If any is null, no spread finding is produced, even
        // when p95 is known.
        if (p95 != null && dev != null && s.worstPairLoad != null) {
            // Branches are tested top-down and the first match wins. For example, p95=120 with
            // dev=-60 gives weak-pair, while p95=120 with dev=-40 gives spread-under-load. p95=45
            // gives spread-mild, and p95=30 gives spread-tight.
            when {
                p95 >= 100 && dev <= -50.0 ->
                    out += Insight(
                        id = "weak-pair-under-load",
                        title = "One pair is holding the pack back",
                        body = "Under load the cell spread typically reaches $p95 mV, and " +
                            "pair #${s.worstPairLoad} averages ${fmt(-dev)} mV below the " +
                            "pack — most of the sag is one neighborhood, not the whole pack.",
                        nextStep = "That's the signature a targeted module swap can fix. " +
                            "Run a Pack Test (Battery screen, at 25–35% charge) for the formal verdict.",
                    )
                // The rest-spread comparison is added to the text only when restSpreadMedianMv is
                // non-null. Otherwise an empty string is spliced in.
                p95 >= 60 ->
                    out += Insight(
                        id = "spread-under-load",
                        title = "Spread opens up under load",
                        body = "Under load the cell spread typically reaches $p95 mV" +
                            (s.restSpreadMedianMv?.let { " (at rest it's about $it mV)" } ?: "") +
                            ". No single pair dominates the sag.",
                        nextStep = "Diffuse weakness like this usually means general " +
                            "aging rather than one dead module — a Pack Test gives the " +
                            "formal read.",
                    )
                p95 >= 40 ->
                    out += Insight(
                        id = "spread-mild",
                        title = "Mild spread under load",
                        body = "Under load the cell spread typically reaches $p95 mV — " +
                            "present, but not extreme for a pack at this health.",
                        nextStep = "Worth watching over time; not, by itself, a reason to spend money.",
                    )
                else ->
                    out += Insight(
                        id = "spread-tight",
                        title = "Cells stay together under load",
                        body = "Under load the cell spread typically stays at or below $p95 mV " +
                            "— the pairs are sagging together, evenly.",
                        nextStep = "Even sag is uniform aging; there's no weak module to hunt.",
                    )
            }
        }

        // Per-pair deviation is reported on its own unless the weak-pair
        // finding above already covers it.
        if (out.none { it.id == "weak-pair-under-load" } &&
            dev != null && s.worstPairLoad != null && dev <= PAIR_DEVIATION_MV &&
            s.loadSampleCount >= 8) {
            // This needs dev at or below -30 and at least 8 load samples, but it does not need
            // p95. So it can fire when the spread block was skipped. dev=-40 with p95=120 yields
            // both spread-under-load and this entry.
            out += Insight(
                id = "pair-deviation",
                title = "Pair #${s.worstPairLoad} runs low",
                body = "On the latest drive, pair #${s.worstPairLoad} averaged ${fmt(-dev)} mV " +
                    "below the pack mean under load.",
                nextStep = "One pair consistently below its neighbors is the early shape " +
                    "of a weakening module — the Pack Test verdict is the decider.",
            )
        }

        // Health trajectory.
        val sohNow = s.sohNowPct
        // Both health readings and their day gap must be non-null for any health finding.
        val sohOld = s.sohOlderPct
        val days = s.sohOlderDays
        // Health is compared only over a span of at least 14 days, so short gaps say nothing.
        if (sohNow != null && sohOld != null && days != null && days >= SOH_MIN_DAYS) {
            // A positive drop means health fell; a negative drop means it rose.
            val drop = sohOld - sohNow
            // A drop between 0.3 and 1.0 (exclusive) matches neither branch and adds nothing. Any
            // rise counts as stable, because a negative drop is at most 0.3.
            when {
                // The monthly rate is drop / days * 30. For example, 97.0% falling to 95.5% over
                // 45 days gives 1.5 / 45 * 30 = 1.0 points a month.
                drop >= SOH_DROP_PCT ->
                    out += Insight(
                        id = "soh-declining",
                        title = "Health is sliding",
                        body = "State of health went from ${fmt1(sohOld)}% to ${fmt1(sohNow)}% " +
                            "over $days days — about ${fmt1(drop / days * 30)} points a month at this rate.",
                        nextStep = "A steady slide is normal end-of-life behavior for this " +
                            "pack; a sudden step down would be the worrying shape.",
                    )
                drop <= SOH_FLAT_PCT ->
                    out += Insight(
                        id = "soh-stable",
                        title = "Health is holding steady",
                        body = "State of health is ${fmt1(sohNow)}%, essentially unchanged over " +
                            "the last $days days.",
                        nextStep = "Whatever the pack has lost, it isn't losing it fast right now.",
                    )
            }
        }

        // 12V — only flag genuinely low parked readings.
        val aux = s.aux12vMinParkedV
        // The comparison is strict, so a minimum of exactly 12.3 V is not flagged.
        if (aux != null && aux < 12.3) {
            out += Insight(
                id = "aux12v-low",
                title = "12V battery is running low",
                body = "The 12V battery has been seen as low as ${fmt1(aux)} V while parked.",
                nextStep = "On this car the orphaned telematics unit is a known " +
                    "parasitic drain. A weak 12V causes no-start mornings and odd " +
                    "fault codes — worth a charger or a replacement before it strands you.",
            )
        }

        // Temperature spread across the pack's sensors.
        val tSpread = s.tempSpreadMaxC
        // The spread must exceed 6.0 °C; a spread of exactly 6.0 is not reported.
        if (tSpread != null && tSpread > TEMP_SPREAD_C) {
            out += Insight(
                id = "temp-imbalance",
                title = "Pack temperatures are uneven",
                body = "The pack's temperature sensors have disagreed by up to ${fmt1(tSpread)} °C.",
                nextStep = "One part of the pack is working (or sitting) hotter than " +
                    "the rest. Mild cases are weather; a persistent hot corner is " +
                    "worth a look.",
            )
        }

        // Insulation — only comment on a genuinely low reading.
        val insul = s.insulationMinKohm
        // The reading must be strictly below the watch level. The value is interpolated as-is, not
        // through fmt.
        if (insul != null && insul < INSULATION_KOHM_WATCH) {
            out += Insight(
                id = "insulation-watch",
                title = "Insulation resistance is drifting down",
                body = "The pack's insulation resistance has been seen at $insul kΩ.",
                nextStep = "Healthy packs read higher. A falling trend can mean " +
                    "moisture or chafed insulation — monitor it; a sudden drop is a service visit.",
            )
        }

        // This fallback is added only when no rule above appended anything. It is also what keeps
        // the list non-empty.
        if (out.isEmpty()) {
            out += Insight(
                id = "all-quiet",
                title = "Nothing stands out",
                body = "Across ${s.sampleCount} samples, no rule found anything worth flagging: " +
                    "no dominant weak pair, no 12V sag, no thermal or insulation drift.",
                nextStep = "Quiet is good. The analytics keep watching every drive.",
            )
        }

        // When more than five rules fire, the later blocks (temperature and insulation first) are
        // the ones dropped.
        return out.take(5) // a short read, not a wall
    }

    // Named thresholds — judgment calls, kept visible in one place.
    private const val PAIR_DEVIATION_MV = -30.0
    /**
     * PAIR_DEVIATION_MV is negative because it is compared with a deviation where below-mean is
     * negative. SOH_DROP_PCT and SOH_FLAT_PCT leave a deliberate neutral gap between them.
     */
    private const val SOH_MIN_DAYS = 14
    private const val SOH_DROP_PCT = 1.0
    private const val SOH_FLAT_PCT = 0.3
    private const val TEMP_SPREAD_C = 6.0
    private const val INSULATION_KOHM_WATCH = 600

    /**
     * fmt rounds to a whole number (52.6 becomes "53"), and fmt1 keeps one decimal (12.04 becomes
     * "12.0"). Both use Locale.US, so the output does not change with the device locale.
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.0f", v)
    private fun fmt1(v: Double) = String.format(Locale.US, "%.1f", v)
}
