/*
 * Persists the last live charge-rate estimate as a pipe-separated string and decides whether a
 * restored copy may seed the current session. encode writes five fields, using -1 for absent
 * times. decode reverses this and rejects malformed input. seedFor returns the copy only when the
 * session is live, has a positive start, and matches the stored start.
 */
package tech.ixrador.leafscope

object LiveStatsCache {

    data class Persisted(
        val rateKw: Double,
        val etaMs: Long?,
        val finishMs: Long?,
        val computedAtMs: Long,
        val sessionStartMs: Long,
    ) {
        /**
         * The last two result fields are not persisted and come back as null.
         */
        fun toResult(): ChargeStats.Result =
            ChargeStats.Result(rateKw, etaMs, finishMs, null, null)
    }

    fun seedFor(
        persisted: Persisted?,
        sessionStartMs: Long,
        sessionLive: Boolean,
    ): Persisted? {
        if (persisted == null) return null
        if (!sessionLive) return null
        if (sessionStartMs <= 0L) return null
        if (persisted.sessionStartMs != sessionStartMs) return null
        return persisted
    }

    private const val SEP = "|"

    /**
     * Example: Persisted(7.2, null, 1000, 500, 100) encodes as "7.2|-1|1000|500|100".
     */
    fun encode(p: Persisted): String =
        listOf(
            p.rateKw.toString(),
            (p.etaMs ?: -1L).toString(),
            (p.finishMs ?: -1L).toString(),
            p.computedAtMs.toString(),
            p.sessionStartMs.toString(),
        ).joinToString(SEP)

    fun decode(raw: String?): Persisted? {
        if (raw == null) return null
        val parts = raw.split(SEP)
        if (parts.size != 5) return null
        val rate = parts[0].toDoubleOrNull() ?: return null
        val eta = parts[1].toLongOrNull() ?: return null
        val fin = parts[2].toLongOrNull() ?: return null
        val computedAt = parts[3].toLongOrNull() ?: return null
        val start = parts[4].toLongOrNull() ?: return null
        if (start <= 0L) return null
        // Any negative stored time, not just -1, decodes to null.
        return Persisted(
            rateKw = rate,
            etaMs = if (eta < 0) null else eta,
            finishMs = if (fin < 0) null else fin,
            computedAtMs = computedAt,
            sessionStartMs = start,
        )
    }
}
