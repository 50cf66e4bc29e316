/*
 * Logs a remembered counter at error level whenever its value changes, and draws no UI.
 */
package com.fenriria.ui.components

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun RecompositionCounter() {
    var recompositionCount by remember { mutableStateOf(0) }

    LaunchedEffect(recompositionCount) {
        Log.e("1121212","Recomposition count: $recompositionCount")
    }

    // The Unit key runs this once per entry into composition, so the count goes from 0 to 1.
    LaunchedEffect(Unit) {
        recompositionCount++
    }
}
