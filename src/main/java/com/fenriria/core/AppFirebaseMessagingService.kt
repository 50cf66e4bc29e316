/*
 * Handles Firebase Cloud Messaging callbacks and passes them to managers taken from the
 * application's AppContainer, which are resolved lazily on first use. A new token starts a token
 * update on the IO dispatcher. Each incoming message is parsed into a NotificationPayload and
 * tracked when it has a notificationId. It is shown as a notification only when it carries both a
 * title and a body.
 */
package com.fenriria.core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenriria.App
import com.fenriria.di.AppContainer
import com.fenriria.services.AppNotificationManager
import com.fenriria.services.event_tracking.EventTrackingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class AppFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * This assumes the application is an App instance.
     */
    private val appContainer: AppContainer by lazy {
        (application as App).appContainer
    }

    private val appNotificationManager: AppNotificationManager by lazy {
        appContainer.appNotificationManager
    }

    private val eventTrackingManager: EventTrackingManager by lazy {
        appContainer.eventTrackingManager
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // GlobalScope is not tied to the service, so the update is not cancelled when the service
        // stops.
        GlobalScope.launch(Dispatchers.IO) {
            appNotificationManager.updateFCMToken()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Timber.i("onMessageReceived: ${message.data}")

        val payload = NotificationPayload.fromRemoteMessage(message)

        Timber.e("NotificationPayload: $payload")
        // Tracking happens whether or not a notification is shown below.
        payload.notificationId?.let {
            eventTrackingManager.trackNotificationReceivedWhileInForeground(it)
        }

        val notification = message.notification
        val title = notification?.title
        val body = notification?.body

        // Data-only messages, or messages missing either field, are logged and tracked but never
        // displayed here.
        if (title != null && body != null) {
            appNotificationManager.sendNotification(
                title,
                body,
                message
            )
        }

    }
}
