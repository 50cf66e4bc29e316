/*
 * Builds a notification payload from a flat string map, whether that map comes from a Firebase
 * message's data or from an Android Bundle's extras. Both entry points turn their source into a
 * map and pass it to fromMap.
 */
package com.fenriria.core

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.fenriria.utils.extensions.getAllStringsMap

data class NotificationPayload(
    val notificationId: String? = null,
    val gcmMessageId: String? = null,
    val linkedContentType: String? = null,
    val linkedContentUrl: String? = null
) {
    companion object {
        /**
         * Each field is read by a fixed key. A missing key leaves that field null, and other keys
         * are ignored.
         */
        fun fromMap(data: Map<String, String>) = NotificationPayload(
            notificationId = data["notificationId"],
            gcmMessageId = data["gcm.message_id"],
            linkedContentType = data["linkedContentType"],
            linkedContentUrl = data["linkedContentUrl"]
        )

        fun fromRemoteMessage(remoteMessage: RemoteMessage): NotificationPayload {
            return remoteMessage.data.let { data -> fromMap(data) }
        }

        fun fromExtras(extras: Bundle): NotificationPayload {
            val data = extras.getAllStringsMap()
            return fromMap(data)
        }
    }
}
