/*
 * Publishes the latest snack-bar message through one shared StateFlow; each send replaces the
 * previous event.
 */
package com.fenriria.services

import kotlinx.coroutines.flow.MutableStateFlow

object SnackBarHandler {
    val snackEvents = MutableStateFlow<SnackBarEvent?>(null)

    fun sendSnackBarEvent(message: String, actionLabel: String? = null) {
        snackEvents.value = SnackBarEvent(message, actionLabel)
    }
}
