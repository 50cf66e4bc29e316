/*
 * Shows messages in a Material 3 alert dialog coloured with the theme's primary and onPrimary
 * colours. ErrorDialog joins a list of messages and passes them under a fixed title to
 * GeneralDialog, which builds the dialog. The OK button and any dismissal from outside the dialog
 * call the same onDismissRequest callback, so the caller decides whether the dialog stays shown.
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

@Composable
fun ErrorDialog(
    errors:List<String>,
    onDismissRequest: () -> Unit
) {
    // Each message goes on its own line. An empty list gives an empty body but still shows the
    // title and the OK button.
    val text = errors.joinToString("\n")
    val title = "Error"
    GeneralDialog(text, title, onDismissRequest)
}

@Composable
fun GeneralDialog(
    message:String,
    title:String?,
    onDismissRequest: () -> Unit
) {
    // When title is null, the title slot gets null instead of a lambda, so the dialog has no title
    // area.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            )
            {
                TextButton(
                    onClick = onDismissRequest,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimary)
                ) {
                    Text("OK")
                }
            }

        },
        title = if (title != null) {
            { Text(text = title, color = MaterialTheme.colorScheme.onPrimary)}
        } else null,
        text = { Text(text = message, color = MaterialTheme.colorScheme.onPrimary)},
        containerColor = MaterialTheme.colorScheme.primary,
        iconContentColor = MaterialTheme.colorScheme.onPrimary,
        titleContentColor = MaterialTheme.colorScheme.onPrimary,
        textContentColor = MaterialTheme.colorScheme.onPrimary
    )
}
