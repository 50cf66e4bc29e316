/*
 * Draws a Material 3 slider that starts at the duration argument and reports the final position
 * through onSeek when a drag or tap ends. Two float states back it: value, which resets whenever
 * duration changes, and dragValue, which is set on each change. The interaction source tells the
 * composable whether a drag is under way, so it can pick which state to show.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun MySlider(duration: Float, onSeek: (Float) -> Unit) {
    // Keyed on duration, so a new duration from the caller discards the local position and
    // restarts from it; e.g. the caller moves from 0.2f to 0.4f and the thumb jumps to 0.4f.
    var value by remember(duration) { mutableFloatStateOf(duration) }
    // Not keyed, so it keeps the last dragged position across duration changes until the next
    // onValueChange overwrites it.
    var dragValue by remember { mutableFloatStateOf(duration) }
    val interaction = remember { MutableInteractionSource() }
    val isDragging = interaction.collectIsDraggedAsState()
    // While dragging, show the drag position instead of the committed value
    val displayValue = if (isDragging.value) dragValue else value

    // No valueRange is passed, so the slider uses 0f..1f and duration is read as a fraction.
    Slider(
        value = displayValue,
        onValueChange = { dragValue = it; value = dragValue },
        modifier = Modifier.padding(10.dp),
        onValueChangeFinished = {
            value = dragValue
            onSeek(dragValue)
        },
        colors = SliderDefaults.colors(
            thumbColor = MaterialTheme.colorScheme.onPrimary,
            activeTrackColor = MaterialTheme.colorScheme.onPrimary,
            inactiveTrackColor = Color.Gray.copy(alpha = 0.5f)
        ),
        interactionSource = interaction
    )
}

/**
 * Shows the start, middle and end of the range on the primary background, where the onPrimary
 * thumb and track are visible.
 */
@Preview
@Composable
fun MySliderPreview1() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.background(MaterialTheme.colorScheme.primary)
    ) {
        MySlider(0f, {})
        MySlider(0.5f, {})
        MySlider(1f, {})
    }
}
