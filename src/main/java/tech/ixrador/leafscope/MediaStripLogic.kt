/*
 * Turns session info and volume into the strip's text. pickSession prefers a playing session, then
 * one with any title or artist, then the first one. stripState picks the no-access,
 * nothing-playing or session layout, and each layout carries the volume text.
 */
package tech.ixrador.leafscope

/**
 * Pure policy for the now-playing strip. No hidden state, no framework
 * types.
 */
object MediaStripLogic {

    /** Pick which of the system's active sessions the strip shows. */
    fun pickSession(sessions: List<MediaSessionInfo>): MediaSessionInfo? =
        sessions.firstOrNull { it.isPlaying }
            ?: (sessions.firstOrNull { it.title != null || it.artist != null }
                ?: sessions.firstOrNull())

    fun volumeText(volume: Int, maxVolume: Int): String {
        // A max of zero or less would divide by zero, so a dash is shown instead.
        if (maxVolume <= 0) return "Volume —"
        // For volume 7 of max 15, 46.67 truncates to 46%; the clamp covers a volume outside
        // 0..max.
        val pct = (volume * 100.0 / maxVolume).toInt().coerceIn(0, 100)
        return "Volume $pct%"
    }

    fun stripState(
        hasAccess: Boolean,
        session: MediaSessionInfo?,
        volume: Int,
        maxVolume: Int
    ): StripUiState {
        val vol = volumeText(volume, maxVolume)
        if (!hasAccess) {
            return StripUiState(
                "Media",
                "Playing through the car from this phone",
                false,
                true,
                ACCESS_HINT,
                vol
            )
        }
        if (session == null) {
            return StripUiState(
                "Nothing playing",
                "Start music or a podcast — it plays through the car",
                false,
                true,
                null,
                vol
            )
        }
        // A blank or null title shows as "Unknown track".
        val line1 = session.title?.takeIf { it.isNotBlank() } ?: "Unknown track"
        // Joins artist and app label that are not blank, e.g. "Artist · App"; when both are
        // absent, the line shows Playing or Paused.
        val line2 = buildList {
            session.artist?.takeIf { it.isNotBlank() }?.let { add(it) }
            session.appLabel?.takeIf { it.isNotBlank() }?.let { add(it) }
        }.joinToString(" · ").ifEmpty { if (session.isPlaying) "Playing" else "Paused" }
        return StripUiState(
            line1,
            line2,
            session.isPlaying,
            true,
            null,
            vol
        )
    }

    /** Hint shown when media access is off. */
    const val ACCESS_HINT =
        "Track info needs media access — turn it on in Settings. Controls still work."
}
