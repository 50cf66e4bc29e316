/*
 * Sends a password-reset request for the email held in resetPasswordEmail and reports the outcome
 * through snackbars. An address that fails Android's email pattern gets an "Invalid Email"
 * snackbar and stops before the loading flag changes. Otherwise the loading flag is raised, and
 * each result from LoginHandler's reset flow clears it, closes the reset dialog, writes the shared
 * snackbarErrorText and shows it.
 */
package com.fenriria.ui.login

import android.content.Context
import android.util.Patterns

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fenriria.login.LoginHandler
import com.fenriria.services.SnackBarHandler
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.services.event_tracking.InAppUserEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ResetPasswordAction(
    private val snackbarActionLabel: String,
    private val context: Context,
    private val resetPasswordEmail: MutableState<String>,
    private val resetPasswordLoading: MutableState<Boolean>,
    private val forgotPasswordUrl: State<String?>,
    private val eventTrackingManager: EventTrackingManager,
    private val scope: CoroutineScope,
    private val resetDialogShown: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (!Patterns.EMAIL_ADDRESS.matcher(resetPasswordEmail.value).matches()) {
            SnackBarHandler.sendSnackBarEvent(
                actionLabel = snackbarActionLabel,
                message = "Invalid Email"
            )
            return
        }
        resetPasswordLoading.value = true
        LoginHandler().sendPasswordResetEmail(
            resetPasswordEmail.value,
            context,
            forgotPasswordUrl.value
        ).collect { it ->
            resetPasswordLoading.value = false
            // The loading flag and the dialog are cleared before the result is examined, so the UI
            // closes on failure as well as on success.
            resetDialogShown.value = false
            // Only success tracks the forgot-password event. A failure with no message shows
            // "Unknown Error".
            it.onSuccess {
                eventTrackingManager.trackUserEvent(InAppUserEvent.UserForgotPassword)
                snackbarErrorText =
                    "Reset Email sent to ${resetPasswordEmail.value}\nPlease Follow link to reset password"
            }.onFailure {
                snackbarErrorText = it.message ?: "Unknown Error"
            }
            // execute in outer scope
            scope.launch {
                SnackBarHandler.sendSnackBarEvent(
                    actionLabel = snackbarActionLabel,
                    message = snackbarErrorText
                )
            }
        }
    }
}
