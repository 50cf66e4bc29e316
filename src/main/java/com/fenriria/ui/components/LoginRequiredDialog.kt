package com.fenriria.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A dialog that shows a message indicating that a login is required to view the content.
 *
 * @param message The message to show in the dialog; a default message is shown when it is null or blank.
 * @param onDismissRequest A callback to be invoked when the dialog is dismissed.
 * @param onNavigateToLogin A callback to be invoked when the user chooses to navigate to the login screen.
 */
@Composable
fun LoginRequiredDialog(
    message: String?,
    onDismissRequest: () -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // The container uses primary, so every content color is set to onPrimary. The buttons need it
    // too, because TextButton's default content color is primary and would not show against it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Dismisses before navigating, so the caller's visibility state is cleared even if
                // navigation changes screens; relying on onNavigateToLogin alone could leave the
                // dialog showing.
                TextButton(onClick = {
                    onDismissRequest()
                    onNavigateToLogin()
                }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text("Login or Register")
                }
                // Cancel calls only onDismissRequest, so it behaves the same as tapping outside or
                // pressing back.
                TextButton(onClick = onDismissRequest, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text("Cancel")
                }
            }
        },
        text = {
            Text(
                text = if (!message.isNullOrBlank())
                    message
                else
                    "Viewing this content requires an account. Please log in or register. You are not obligated to make a purchase.",
                color = MaterialTheme.colorScheme.onPrimary
            ) },
        containerColor = MaterialTheme.colorScheme.primary,
        iconContentColor = MaterialTheme.colorScheme.onPrimary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
        textContentColor = MaterialTheme.colorScheme.onPrimary
    )
}
