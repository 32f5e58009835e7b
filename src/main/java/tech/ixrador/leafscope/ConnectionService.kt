/*
 * Callers drive the foreground notification through the companion: start() either updates a
 * running instance or records the text and launches the service, refresh() only updates, and
 * stop() tears it down. Text is shared through the companion's lastText, which onCreate and
 * onStartCommand both post, so the line set before the service exists is the one shown first. The
 * live instance is published in onCreate and cleared by stop() or onDestroy.
 */
package tech.ixrador.leafscope

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Holds the process in the foreground with a silent persistent notification while the car is
 * connected or being reconnected.
 */
class ConnectionService : Service() {

    /**
     * Binding is not supported; the service runs only when started through the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Publishing the instance lets later start() and refresh() calls update the notification
        // directly instead of starting the service again.
        instance = this
        ensureChannel()
        // The text comes from lastText, which start() stored before launching, since the intent
        // extra is read only later in onStartCommand.
        startForegroundWith(lastText)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra keeps the previous lastText.
        intent?.getStringExtra(EXTRA_TEXT)?.let { lastText = it }
        startForegroundWith(lastText)
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // new start() is needed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The identity check stops an older instance's late onDestroy from clearing a newer
        // instance created after stop().
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Update the notification line (e.g. "Connecting…" ⇄ "Reconnecting… (2m ago)"). */
    fun refresh(text: String) {
        // Also updates lastText only when changed, so repeated identical calls cost nothing.
        if (text == lastText) return // unchanged: don't churn the notifier
        lastText = text
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Posting errors are swallowed, so refresh never throws to its caller.
        try {
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Throwable) {
        }
    }

    private fun startForegroundWith(text: String) {
        val n = buildNotification(text)
        // From Android Q the foreground type is declared as connected device; earlier versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens the app.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // It is posted under NOTIF_ID, the same id as startForeground, so notify replaces the
        // foreground notification rather than adding a second one.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Charge Cat")
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /** Notification channel "Connection" — silent (LOW); created if it doesn't exist yet. */
    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is and is not recreated.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Connection", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Shown while Charge Cat is connected to the car or reconnecting."
                    setShowBadge(false)
                }
            )
        }
    }

    companion object {
        private const val CHANNEL_ID = "connection"
        private const val NOTIF_ID = 4242
        private const val EXTRA_TEXT = "text"

        /**
         * Volatile because the companion reads and writes these fields from any calling thread
         * without locking.
         */
        @Volatile var instance: ConnectionService? = null
            private set
        @Volatile private var lastText: String = "Connected"

        val running: Boolean get() = instance != null

        /** Start (or update) the service. */
        fun start(context: Context, text: String) {
            val live = instance
            if (live != null) {
                live.refresh(text)
            } else {
                // Stored first so onCreate shows this text straight away.
                lastText = text
                context.startForegroundService(
                    Intent(context, ConnectionService::class.java).putExtra(EXTRA_TEXT, text)
                )
            }
        }

        /** Update the live line only (no-op if not running). */
        fun refresh(text: String) {
            val live = instance
            if (live != null) {
                live.refresh(text)
            } else {
                // With no instance nothing is posted; the text is only kept in lastText.
                lastText = text
            }
        }

        fun stop(context: Context) {
            // The stopping instance no longer counts, so a start() before its onDestroy starts anew.
            instance = null
            context.stopService(Intent(context, ConnectionService::class.java))
        }
    }
}
