// The autofill ContentType semantics are internal in Compose UI 1.7 (public from 1.8).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.fenriria.ui.login

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.HomeRoute
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.R
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.login.LoginHandler
import com.fenriria.services.DialogHandler
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.ui.map.GPSTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The text of the next login-screen snackbar; Login sets the localized incorrect-credentials
 * string when a sign-in fails.
 */
var snackbarErrorText: String = ""
/**
 * Builds the email-and-password sign-in screen, its reset-password dialog, and styled input fields
 * that other screens can reuse. Login writes the current GPS position into the shared myLat and
 * myLon, records a view event, and keeps the field text and dialog flags in remembered state. The
 * password field's Done key and the sign-in button both call onSignInSubmitted. That function
 * checks the inputs again and shows an error dialog if they are invalid; otherwise it launches a
 * coroutine that collects LoginHandler's result flow into a SignInResultCollector. On failure,
 * onError stores the incorrect-credentials text in snackbarErrorText and then launches
 * ShowLoginErrorAction.
 */
@Composable
fun Login() {
    val navigator = LocalNavigator.currentOrThrow
    val context = LocalContext.current
    // The tracker is not remembered, so a new GPSTracker is built and myLat and myLon are written
    // again each time Login recomposes, not only when the screen first appears.
    val locationTracker = GPSTracker(context)
    myLat = locationTracker.latitude.toString().toDouble()
    myLon = locationTracker.longitude.toString().toDouble()
    val scope = rememberCoroutineScope()
    val controller = LocalSoftwareKeyboardController.current
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager
    // The key is a constant, so the view event is tracked once when Login enters composition and
    // is not tracked again on recomposition.
    LaunchedEffect(true) {
        eventTrackingManager.trackAppViewViewed("login")
    }
    // The cast requires the host activity to be an AppCompatActivity; any other activity throws a
    // ClassCastException here.
    val activity = LocalActivity.current as AppCompatActivity
    // Passing the activity as the owner scopes AppConfigViewModel to the activity, so screens that
    // use the same owner share one instance and its loaded config.
    val viewModel: AppConfigViewModel = viewModel(activity)
    // observeAsState turns the LiveData into a Compose State. The State object itself is passed to
    // ResetPasswordAction, so the action gets the holder rather than a copy of the URL taken at
    // composition time.
    val forgotPasswordUrl = viewModel.forgotPasswordUrl.observeAsState()
    // This and the two flags below are passed whole, as MutableStates, to ResetPasswordAction,
    // which clears the loading flag and closes the dialog when a result arrives.
    val resetPasswordEmail = remember { mutableStateOf("") }
    // Each flag is kept both as a State object, which can be handed to ResetPasswordAction, and as
    // a delegated var for local use; both read and write the same value.
    val resetDialogShownState = remember { mutableStateOf(false) }
    var resetDialogShown by resetDialogShownState
    val resetPasswordLoadingState = remember { mutableStateOf(false) }
    var resetPasswordLoading by resetPasswordLoadingState
    // stringResource can only be called during composition. The localized strings are therefore
    // resolved here and captured by onError and the reset action, which run later in coroutines.
    val incorrectCredentialsText = stringResource(R.string.incorrect_credentials)
    val snackbarActionLabel = stringResource(R.string.dismiss)
    // The text is assigned before the coroutine is launched, so snackbarErrorText already holds
    // the message when ShowLoginErrorAction runs.
    val onError: () -> Unit = {
        snackbarErrorText = incorrectCredentialsText
        controller?.hide()
        scope.launch {
            ShowLoginErrorAction(snackbarActionLabel)()
        }
    }
    // The dialog exists only while the flag is true. A back press or a tap outside the dialog
    // calls onDismissRequest, which clears the flag and removes the dialog.
    if (resetDialogShown) {
        Dialog(onDismissRequest = { resetDialogShown = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
                    .wrapContentHeight()
                    .padding(16.dp),
            ) {
                Text(
                    text = "Reset Password",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "To reset your password, please enter the email address associated with your account in the field below.",
                    color = Color.White,
                )
                Spacer(modifier = Modifier.height(16.dp))
                OutlinedTextField(
                    value = resetPasswordEmail.value,
                    onValueChange = { resetPasswordEmail.value = it.trim() },
                    placeholder = { Text(text = "Email") },
                )
                // While the loading flag is set, the spinner replaces both buttons, so another
                // send or a cancel cannot be started until ResetPasswordAction clears the flag.
                if (resetPasswordLoading) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        CircularProgressIndicator(color = Color.White)
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(
                            onClick = { resetDialogShown = false },
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        ) {
                            Text(text = "CANCEL")
                        }
                        // A new ResetPasswordAction is built on each click and invoked at once
                        // with (), taking the states as they are at that moment.
                        Button(
                            onClick = {
                                scope.launch {
                                    // ResetPasswordAction sets the loading flag and closes
                                    // the dialog through the states passed in.
                                    ResetPasswordAction(
                                        snackbarActionLabel,
                                        context,
                                        resetPasswordEmail,
                                        resetPasswordLoadingState,
                                        forgotPasswordUrl,
                                        eventTrackingManager,
                                        scope,
                                        resetDialogShownState
                                    )()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White, // Button background color
                                contentColor = MaterialTheme.colorScheme.primary // Text color
                            )
                        ) {
                            Text(text = "SEND EMAIL")
                        }
                    }
                }
            }
        }
    }
    // These states use remember, not rememberSaveable, so the typed text survives recomposition
    // but is lost if the activity is recreated.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The requester only works after it is attached to the password field through focusRequester
    // below; Email's onDone uses it to move focus from the email field to the password field.
    val passwordRequester = remember { FocusRequester() }
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Email(
            value = email.value,
            onValueChanged = { email.value = it },
            onDone = { passwordRequester.requestFocus() })
        Spacer(Modifier.height(16.dp))
        // The Done key on this field is not gated by isValid the way the button is, so invalid
        // input can reach onSignInSubmitted from here, which then shows the error dialog.
        Password(
            label = stringResource(R.string.password),
            value = password.value,
            onValueChanged = { password.value = it },
            modifier = Modifier.focusRequester(passwordRequester),
            onDone = {
                controller?.hide()
                onSignInSubmitted(
                    email.value,
                    password.value,
                    onSuccess = { navigator.replaceAll(HomeRoute()) },
                    scope = scope,
                    eventTrackingManager = eventTrackingManager,
                    onError = onError,
                    onNavigateBack = { navigator.pop() })
            })
        Spacer(Modifier.height(16.dp))
        // This is recomputed on every recomposition from the current text. For example, an empty
        // email makes it false, which disables the sign-in button below.
        val isValid = email.value.isEmailValid() && password.value.isPasswordValid()
        // SIGN IN BUTTON
        Button(
            onClick = {
                controller?.hide()
                onSignInSubmitted(
                    email.value,
                    password.value,
                    onSuccess = { navigator.replaceAll(HomeRoute()) },
                    scope = scope,
                    eventTrackingManager = eventTrackingManager,
                    onError = onError,
                    onNavigateBack = { navigator.pop() })
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 16.dp),
            enabled = isValid,
            shape = RoundedCornerShape(0.dp), // Rectangle with sharp edges
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.Black,
                disabledContentColor = Color.Gray
            )
        ) {
            Text(text = stringResource(R.string.sign_in))
        }
        // Opening the dialog clears the email left from an earlier reset attempt; the other reset
        // states are left as they were.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clickable(
                    onClick = {
                        resetDialogShown = true
                        resetPasswordEmail.value = ""
                    },
                )
        ) {
            Text(
                text = stringResource(R.string.forgot_password),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Validates with the same isEmailValid and isPasswordValid checks that enable the button. Errors
 * are gathered into one list, so a bad email and a bad password produce two entries in a single
 * dialog and no login request is sent. Returns at once; the result arrives later through the
 * callbacks.
 */
fun onSignInSubmitted(
    email: String,
    password: String,
    onSuccess: () -> Unit,
    scope: CoroutineScope,
    eventTrackingManager: EventTrackingManager,
    onError: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    val errors = ArrayList<String>()
    if (!email.isEmailValid()) {
        errors.add("Invalid email address $email")
    }
    if (!password.isPasswordValid()) {
        errors.add("Invalid password")
    }
    if (errors.isNotEmpty()) {
        DialogHandler.showErrorDialog(errors)
        return
    }
    scope.launch {
        // A new LoginHandler is created for each submit. Collection runs in the caller's scope,
        // so it is cancelled with that scope.
        // Only the email is trimmed. Spaces in the password are sent as typed.
        val flow = LoginHandler().handleLoginEvent(email.trim(), password)
        // collect suspends until the flow completes. Each emitted value goes to
        // SignInResultCollector, which receives the tracking manager and the back, success and
        // error callbacks.
        flow.collect(
            SignInResultCollector(
                eventTrackingManager, onNavigateBack, onSuccess, onError
            )
        )
    }
}

@Composable
fun Email(
    value: String, onValueChanged: (String) -> Unit, imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {}
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
    ) {
        TextField(
            value = value,
            onValueChange = {
                onValueChanged(it.replace(" ", ""))
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.EmailAddress },
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text(text = "Email") },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Email,
                imeAction = imeAction
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDone() }
            )
        )
    }
}

/**
 * Same white rounded box as Email, but the text is passed to the callback unchanged, and the field
 * is tagged PersonFullName for autofill.
 */
@Composable
fun Name(
    value: String, onValueChanged: (String) -> Unit,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {}
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
    ) {
        TextField(
            value = value,
            onValueChange = onValueChanged,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.PersonFullName },
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text(text = "Name") },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Text,
                imeAction = imeAction
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDone() }
            )
        )
    }

}

/**
 * The caller's modifier is applied to the TextField rather than the outer Box, so a focusRequester
 * passed in attaches to the editable field. The default Done action runs onDone.
 */
@Composable
fun Password(
    label: String,
    value: String,
    onValueChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Done,
    onDone: () -> Unit = {}
) {
    // Visibility is remembered separately for each Password instance and starts false, so text is
    // masked until the eye icon is tapped; the setting resets if the field leaves composition.
    val showPassword = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
    ) {
        TextField(
            value = value,
            onValueChange = onValueChanged,
            modifier = modifier
                .fillMaxWidth()
                .semantics {
                    contentType = ContentType.Password
                },
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text(label) },
            trailingIcon = {
                if (showPassword.value) {
                    // While the text is shown, the open-eye icon is displayed, and tapping it
                    // masks the text again.
                    IconButton(onClick = { showPassword.value = false }) {
                        Icon(
                            imageVector = Icons.Filled.Visibility,
                            contentDescription = "Hide password"
                        )
                    }
                } else {
                    IconButton(
                        onClick = { showPassword.value = true }) {
                        Icon(
                            imageVector = Icons.Filled.VisibilityOff,
                            contentDescription = "Show password"
                        )
                    }
                }
            },
            visualTransformation = if (showPassword.value) {
                // With no transformation the raw text is drawn; otherwise
                // PasswordVisualTransformation replaces each character with a mask character for
                // display only, and the stored value is unchanged.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Password,
                imeAction = imeAction
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDone() }
            ),
        )
    }
}

/**
 * Shows an error message in the theme's error color, indented 16 dp in a full-width row. Copying
 * LocalTextStyle keeps the surrounding text style and replaces only the color.
 */
@Composable fun TextFieldError(textError: String) {

    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = textError, modifier = Modifier
                .fillMaxWidth(),
            style = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.error)
        )
    }
}
