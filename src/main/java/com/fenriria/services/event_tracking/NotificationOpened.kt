/*
 * Passes InAppEvent the name "notification[id].opened", built from the notification id.
 */
package com.fenriria.services.event_tracking

data class NotificationOpened(val notificationId : String) : InAppEvent("notification[$notificationId].opened")
