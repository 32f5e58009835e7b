/*
 * Shows one of the system's active media sessions in the strip and sends playback and volume
 * commands to it. Session tracking needs this app's notification listener to be enabled. When it
 * is, the active sessions are read, MediaStripLogic.pickSession chooses one, and its
 * MediaController gets a callback so metadata and playback changes call refresh() again. refresh()
 * keeps the controller and sessionInfo in step and then calls onStateChanged. uiState() combines
 * sessionInfo with the live music-stream volume. start() registers for session-list changes, and
 * stop() removes that listener, any delayed refresh and the controller callback.
 */
package tech.ixrador.leafscope

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent

/**
 * The playback/stop/volume head of the now-playing strip. Framework calls
 * around session tracking are guarded, and playback keys work with no
 * controller at all via AudioManager media-key dispatch.
 */
class MediaStripController(
    private val context: Context,
    private val onStateChanged: () -> Unit
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val sessionManager =
        context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
    private val listenerComponent = ComponentName(context, MediaListenerService::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var controller: MediaController? = null
    /**
     * The session info picked by the last refresh(); it stays null while access is off or no
     * session exists.
     */
    private var sessionInfo: MediaSessionInfo? = null

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
        override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
        override fun onSessionDestroyed() = refresh()
    }
    private val sessionsChangedListener =
        MediaSessionManager.OnActiveSessionsChangedListener { refresh() }

    /** True only when this app's notification listener is enabled. */
    fun accessEnabled(): Boolean {
        // The setting is a colon-separated list of flattened component names; when it is missing,
        // no listener is enabled.
        val flat = Settings.Secure.getString(
            context.contentResolver, "enabled_notification_listeners"
        ) ?: return false
        return flat.split(':').any { entry ->
            val cn = ComponentName.unflattenFromString(entry)
            // An entry that cannot be parsed gives null and does not match; both package and class
            // must equal this app's MediaListenerService.
            cn != null && cn.packageName == context.packageName &&
                cn.className == MediaListenerService::class.java.name
        }
    }

    fun start() {
        // The session-change listener is registered only here, so if access is granted after
        // start(), start() must run again to get session-list callbacks.
        if (accessEnabled()) {
            try {
                sessionManager?.addOnActiveSessionsChangedListener(
                    sessionsChangedListener, listenerComponent, mainHandler
                )
            } catch (e: Exception) {
                // Ignored; refresh() below re-checks access.
            }
        }
        // Runs even without access so the strip shows the no-access state at once.
        refresh()
    }

    fun stop() {
        try {
            sessionManager?.removeOnActiveSessionsChangedListener(sessionsChangedListener)
        } catch (e: Exception) {
            // never throws out of teardown
        }
        // Drops the controller callback and any queued refresh so a session that was shown before
        // stop() no longer triggers refreshes.
        mainHandler.removeCallbacksAndMessages(null)
        setController(null)
    }

    /** Re-resolve the session the strip should show, then signal the UI. */
    fun refresh() {
        // Drops both the controller and the info so that uiState() falls back to the access hint.
        if (!accessEnabled()) {
            setController(null)
            sessionInfo = null
            onStateChanged()
            return
        }
        val controllers = try {
            // A missing MediaSessionManager and a thrown exception both leave an empty list, and
            // the strip then shows nothing playing.
            sessionManager?.getActiveSessions(listenerComponent) ?: emptyList()
        } catch (e: Exception) {
            // Sessions unavailable — treat as none.
            emptyList()
        }
        val infos = controllers.map { infoOf(it) }
        val picked = MediaStripLogic.pickSession(infos)
        // infos is mapped in the same order as controllers, so the index of the picked info finds
        // its controller.
        setController(if (picked != null) controllers[infos.indexOf(picked)] else null)
        sessionInfo = picked
        onStateChanged()
    }

    private fun setController(next: MediaController?) {
        // When next equals the held controller, nothing changes, so the callback is not registered
        // a second time.
        if (controller == next) return
        try {
            // The old controller is unregistered first so that its session stops triggering
            // refreshes after the switch.
            controller?.unregisterCallback(controllerCallback)
        } catch (e: Exception) {
            // already unregistered / controller dead
        }
        controller = next
        try {
            next?.registerCallback(controllerCallback, mainHandler)
        } catch (e: Exception) {
            // controller no longer usable
        }
    }

    private fun infoOf(c: MediaController): MediaSessionInfo {
        val md = c.metadata
        val state = c.playbackState?.state
        val app = try {
            val pm = context.packageManager
            // Looking up the label of an uninstalled or hidden package throws; the catch leaves
            // appLabel null.
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
        } catch (e: Exception) {
            null // no app label — other lines still render
        }
        // Title falls back to the display title and artist to the display subtitle; buffering and
        // connecting count as playing, so a session that is starting wins pickSession over a
        // paused one.
        return MediaSessionInfo(
            title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
            appLabel = app,
            isPlaying = state == PlaybackState.STATE_PLAYING ||
                state == PlaybackState.STATE_BUFFERING ||
                state == PlaybackState.STATE_CONNECTING
        )
    }

    /**
     * Access and volume are read fresh on each call, but the session comes from the last
     * refresh().
     */
    fun uiState(): StripUiState = MediaStripLogic.stripState(
        hasAccess = accessEnabled(),
        session = sessionInfo,
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    )

    fun playPause() {
        val c = controller
        if (c != null) {
            // Only STATE_PLAYING sends pause; buffering, paused or a null state send play().
            if (c.playbackState?.state == PlaybackState.STATE_PLAYING) {
                c.transportControls.pause()
            } else {
                c.transportControls.play()
            }
        } else {
            // With no controller, whether from no access or no session, the key goes to whichever
            // app the system routes media keys to.
            dispatchKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        refreshSoon()
    }

    fun next() {
        val c = controller
        if (c != null) c.transportControls.skipToNext()
        else dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        refreshSoon()
    }

    fun previous() {
        val c = controller
        if (c != null) c.transportControls.skipToPrevious()
        else dispatchKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        refreshSoon()
    }

    fun volumeUp() {
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0
        )
        // Volume changes raise no session callback, so the UI is told directly; flag 0 asks for no
        // system volume panel.
        onStateChanged()
    }

    fun volumeDown() {
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0
        )
        onStateChanged()
    }

    /** Transport commands take a beat to land — re-resolve after it. */
    private fun refreshSoon() {
        // Each command posts its own refresh 350 ms later; stop() removes any that are still
        // queued.
        mainHandler.postDelayed({ refresh() }, 350)
    }

    private fun dispatchKey(code: Int) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, code)
        // A down and then an up are sent so receivers see one complete key press.
        val up = KeyEvent(KeyEvent.ACTION_UP, code)
        audioManager.dispatchMediaKeyEvent(down)
        audioManager.dispatchMediaKeyEvent(up)
    }
}
