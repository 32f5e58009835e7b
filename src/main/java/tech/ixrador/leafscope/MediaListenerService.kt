package tech.ixrador.leafscope

import android.service.notification.NotificationListenerService

/**
 * Declarative hook that grants LeafScope access to the active media sessions.
 *
 * The service body is empty: it never reads notifications itself. Enabling
 * "Notification access" for LeafScope in system settings is what allows
 * [android.media.session.MediaSessionManager.getActiveSessions] to be called.
 */
class MediaListenerService : NotificationListenerService()
