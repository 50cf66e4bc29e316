/*
 * Shows an alert dialog with a message and a single OK button, coloured with the theme's primary
 * and onPrimary colours. Tapping OK and dismissing from outside both call the same
 * onDismissRequest.
 */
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
import androidx.compose.ui.tooling.preview.Preview

/**
 * An empty message falls back to a fixed login-or-register prompt; any other string, including one
 * that is only spaces, is shown as given.
 */
@Composable
fun NoAccessDialog(
    message: String,
    onDismissRequest: () -> Unit
) {
    // AlertDialog does not hide itself, so it stays on screen while composed and onDismissRequest
    // must remove it from composition to close it.
    AlertDialog(containerColor = MaterialTheme.colorScheme.primary,
        iconContentColor = MaterialTheme.colorScheme.onPrimary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
        textContentColor = MaterialTheme.colorScheme.onPrimary,
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The button text is tinted onPrimary through contentColor so it stands out
                // against the primary container.
                TextButton(
                    onClick = onDismissRequest,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                ) {
                    Text("OK")
                }
            }
        },
        text = {

            Text(if (message.isEmpty()) "To access content please Login or Register" else message, color = MaterialTheme.colorScheme.onPrimary)
        })
}

@Preview
@Composable
fun NoAccessDialogPreview() {
    // This text matches the fallback, so the preview looks the same as a call with an empty
    // message.
    NoAccessDialog("To access content please Login or Register", {})
}
