/*
 * Shows a titled row of radio buttons for one profile setting without holding any state. A button
 * is checked when its option value, as a string, equals defaultValue. A click only reports that
 * value to onNewValueSelected, so the caller must pass it back in for the selection to move.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenriria.database.models.BookValueOption

@Composable
fun ProfileOptionsField(title: String, defaultValue: String, options: List<BookValueOption>, onNewValueSelected: (String) -> Unit) {
    Column(
        modifier = Modifier
            .padding(10.dp)
            .padding(end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            options.forEach { option ->
                Spacer(modifier = Modifier.weight(2f))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val selected = option.value.toString() == defaultValue
                    RadioButton(
                        selected = selected,
                        onClick = {
                            onNewValueSelected(option.value.toString())
                        }
                    )

                    Text(option.label)
                }
            }
        }
    }
}
