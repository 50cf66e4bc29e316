/*
 * Draws a labelled single-line text field whose value and edits are owned by the caller through
 * value and onValueChanged. A value that parses to the integer zero is shown as blank, and a
 * trailing clear button, which reports an empty string, appears only when the value is non-empty
 * and does not parse to zero.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.text.toIntOrNull

@Composable
fun ProfileTextField(
    hint: String,
    value: String,
    keyboardType: KeyboardType,
    onValueChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = hint,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
            textAlign = TextAlign.Start,
            color = MaterialTheme.colorScheme.primary,
        )
        // Any text parsing to zero, such as "0" or "00", displays as empty; non-numeric text like
        // "ab" parses to null and is shown unchanged.
        TextField(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 10.dp),
            value = if (value.toIntOrNull() == 0) "" else value,
            onValueChange = { onValueChanged(it) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(8.dp),
            trailingIcon = {
                if (value.isNotEmpty()) {
                    val intValue = value.toIntOrNull()
                    // A null parse from non-numeric text passes this check, so the clear button
                    // shows for any non-empty text except a zero.
                    if (intValue != 0) {
                        // Clearing goes through the same callback, so the caller's state, not this
                        // field, becomes empty.
                        IconButton(onClick = { onValueChanged("") }) {
                            IconCancel()
                        }
                    }
                }
            },
        )
    }
}

/** The clear button's icon. */
@Composable
private fun IconCancel() {
    Icon(imageVector = Icons.Filled.Cancel, contentDescription = "Clear")
}
