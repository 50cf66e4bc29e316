/*
 * Handles login events from LoginHandler. An error stores its message in the shared
 * snackbarErrorText and then calls onError. A success tracks the login event and then either
 * navigates back or calls onSuccess.
 */
package com.fenriria.ui.login

import com.fenriria.login.LoginHandler
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.services.event_tracking.InAppUserEvent

import kotlinx.coroutines.flow.FlowCollector

class SignInResultCollector(
    private val eventTrackingManager: EventTrackingManager,
    private val onNavigateBack: () -> Unit,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit
) : FlowCollector<LoginHandler.LoginEvent> {
    override suspend fun emit(value: LoginHandler.LoginEvent) {
        when (value) {
            is LoginHandler.LoginEvent.Error -> {
                snackbarErrorText = value.message
                onError()
            }

            is LoginHandler.LoginEvent.Success -> {
                eventTrackingManager.trackUserEvent(InAppUserEvent.UserLogIn)
                // isFromHomeScreen is reset after onNavigateBack, so only the first success after
                // the flag is set navigates back; later successes call onSuccess.
                if (isFromHomeScreen) {
                    onNavigateBack()
                    isFromHomeScreen = false
                } else {
                    onSuccess()
                }
            }
        }
    }

}
