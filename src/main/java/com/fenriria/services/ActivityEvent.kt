/*
 * Two notification-permission requests, one of them forced, delivered to the activity through
 * ActivityEventHandler.
 */
package com.fenriria.services

sealed class ActivityEvent {
    data object ForceRequestNotificationPermission : ActivityEvent()
    data object RequestNotificationPermission : ActivityEvent()
}
