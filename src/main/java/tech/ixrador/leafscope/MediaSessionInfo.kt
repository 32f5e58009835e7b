package tech.ixrador.leafscope

/**
 * A point-in-time read of the currently-playing media.
 */
data class MediaSessionInfo(
    val title: String?,
    val artist: String?,
    /** Display name of the app that owns the playing session (e.g. "Spotify"). */
    val appLabel: String?,
    /** True when the session is playing. */
    val isPlaying: Boolean,
)
