/*
 * Renders a sign-up form with name, email, password and confirm-password fields, and registers the
 * user through LoginHandler. SignUpScreen holds the field values in remembered state and enables
 * its button only when the local checks pass. onSignUpSubmitted checks the input again and either
 * shows every error in a dialog or launches registration on the screen's scope. For each
 * registration event it writes snackbarErrorText and then calls onFinished, which reads that same
 * variable. So the text must be assigned before onFinished runs, or the snackbar shows an older
 * message.
 */
package com.fenriria.ui.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.R
import com.fenriria.login.LoginHandler
import com.fenriria.services.DialogHandler
import com.fenriria.services.SnackBarHandler
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.services.event_tracking.InAppUserEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scope defaults to one tied to this composition, so a registration still collecting is
 * cancelled when the screen leaves composition.
 */
@Composable
fun SignUpScreen(
    scope: CoroutineScope = rememberCoroutineScope()
) {
    val navigator = LocalNavigator.currentOrThrow
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager
    // stringResource can only be called during composition, so the dismiss label is resolved here
    // and captured for the coroutine in onFinished.
    val dismissActionText = stringResource(R.string.dismiss)
    // current can be null when no software keyboard controller is available, which is why every
    // use goes through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    var isDialogShown by remember {
        mutableStateOf(false)
    }
    // Shared by the button and the confirm field's keyboard action; the launched block clears the
    // progress dialog and posts whatever snackbarErrorText holds when it runs.
    val onFinished: () -> Unit = {
        keyboardController?.hide()
        scope.launch {
            isDialogShown = false
            SnackBarHandler.sendSnackBarEvent(
                snackbarErrorText,
                dismissActionText
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth()) {

            val nameFocusRequester = remember { FocusRequester() }
            val emailFocusRequester = remember { FocusRequester() }
            val passwordFocusRequester = remember { FocusRequester() }
            // Plain remember keeps these values across recompositions but not across configuration
            // changes, so a rotation clears the form.
            var email by remember { mutableStateOf("") }
            var name by remember {
                mutableStateOf("")
            }
            // Each field's keyboard action passes focus to the next requester, giving the order
            // name, email, password, confirm password.
            Name(
                value = name,
                onValueChanged = { name = it },
                onDone = { emailFocusRequester.requestFocus() }
            )
            Spacer(modifier = Modifier.height(8.dp))
            Email(
                value = email,
                onValueChanged = { email = it },
                onDone = { passwordFocusRequester.requestFocus() }
            )
            Spacer(modifier = Modifier.height(8.dp))
            var password by remember {
                mutableStateOf("")
            }
            val confirmPasswordFocusRequester = remember {
                FocusRequester()
            }
            // Only this field and the confirm field attach their requesters through the modifier
            // here, so requestFocus on those two has a target in this code.
            Password(
                label = stringResource(R.string.password),
                value = password,
                onValueChanged = { password = it },
                modifier = Modifier.focusRequester(passwordFocusRequester),
                imeAction = ImeAction.Next,
                onDone = {
                    confirmPasswordFocusRequester.requestFocus()
                }
            )
            Spacer(modifier = Modifier.height(8.dp))


            var confirmPassword by remember {
                mutableStateOf("")
            }
            // Recomputed on every recomposition and uses the same three checks as
            // onSignUpSubmitted. For example, password "secret1" with confirmation "secret2" makes
            // the comparison false, so the button stays disabled.
            val isSignUpButtonEnabled =
                email.isEmailValid() && password.isPasswordValid() && confirmPassword == password
            // Its keyboard action submits without checking isSignUpButtonEnabled and without
            // setting isDialogShown, so invalid input here reaches the error dialog in
            // onSignUpSubmitted.
            Password(
                label = stringResource(R.string.confirm_password),
                value = confirmPassword,
                onValueChanged = { confirmPassword = it },
                modifier = Modifier.focusRequester(confirmPasswordFocusRequester),
                onDone = {
                    keyboardController?.hide()
                    onSignUpSubmitted(
                        email = email,
                        password = password,
                        confirmPassword = confirmPassword,
                        name=name,
                        eventTrackingManager = eventTrackingManager,
                        scope = scope,
                        onFinished = onFinished
                    )

                }
            )

            Spacer(modifier = Modifier.height(16.dp))
            // The dialog is raised before submission and is cleared only by onFinished.
            Button(
                onClick = {
                    keyboardController?.hide()
                    isDialogShown = true
                    onSignUpSubmitted(
                        email = email,
                        password = password,
                        confirmPassword = confirmPassword,
                        eventTrackingManager = eventTrackingManager,
                        scope = scope,
                        name=name,
                        onFinished = onFinished
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isSignUpButtonEnabled,
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black,
                    disabledContentColor = Color.Gray
                ),
            ) {
                Text("Sign Up")
            }
        }
        if (isDialogShown) {
            // The empty onDismissRequest ignores back presses and outside taps, so the dialog
            // stays up until onFinished sets isDialogShown to false.
            Dialog(
                onDismissRequest = {
                }
            ) {
            }
        }
    }
}


/**
 * All failing checks are collected and shown together in one error dialog. When any check fails,
 * no request is launched and onFinished is not called.
 */
fun onSignUpSubmitted(
    email: String,
    password: String,
    confirmPassword: String,
    name: String,
    eventTrackingManager: EventTrackingManager,
    scope: CoroutineScope,
    onFinished: () -> Unit
) {
    // Messages keep the order email, password, match. For example, email "bob" with mismatched
    // passwords but a valid password yields "Invalid email address bob" then "Passwords do not
    // match".
    val errorList = buildList {
        if (!email.isEmailValid()) {
            add("Invalid email address $email")
        }
        if (!password.isPasswordValid()) {
            add("Invalid password")
        }
        if (confirmPassword != password) {
            add("Passwords do not match")
        }
    }
    if (errorList.isNotEmpty()) {
        DialogHandler.showErrorDialog(errorList)
        return
    }
    // The coroutine runs on the caller's scope, so cancelling that scope stops collection and
    // neither branch calls onFinished.
    scope.launch {
        // A fresh handler is built for each submission. Nothing is shared between
        // attempts.
        val loginHandler = LoginHandler()
        // Validation used the untrimmed email, but the handler gets the trimmed one. The password
        // is sent unchanged. Every event the flow emits is handled, so each one updates the text
        // and calls onFinished.
        loginHandler.handleSignUpEvent(email.trim(), password, name).collect {
            when (it) {
                LoginHandler.RegisterEvent.Success -> {
                    // The registration is tracked only on success, never for errors.
                    eventTrackingManager.trackUserEvent(InAppUserEvent.UserRegistered)
                    // Success goes through the same snackbar text and onFinished path as failures.
                    snackbarErrorText =
                        "Registered Successfully. Please go to Login Page to continue"
                    onFinished.invoke()
                }
                is LoginHandler.RegisterEvent.Error -> {
                    // lowercase() is locale-independent, so "Email ALREADY exists" matches and
                    // gets the fixed message. Any other error message is shown unchanged.
                    snackbarErrorText = if (it.message.lowercase().contains("already")) {
                        "The email address is already in use. Please login instead."
                    } else it.message
                    onFinished.invoke()
                }
            }
        }
    }
}
