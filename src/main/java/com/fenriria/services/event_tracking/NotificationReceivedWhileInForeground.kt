/*
 * Passes InAppEvent a name built from the notification id that ends in
 * "receivedWhileInForeground".
 */
package com.fenriria.services.event_tracking

data class NotificationReceivedWhileInForeground(val notificationId : String) :
    InAppEvent("notification[$notificationId].receivedWhileInForeground")
