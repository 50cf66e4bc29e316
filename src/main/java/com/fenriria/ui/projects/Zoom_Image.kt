/*
 * Shows a cached image full screen that the user can pinch-zoom and drag, and closes it by popping
 * the navigator on a tap. The gesture callback writes to remembered state, and graphicsLayer reads
 * that state to scale and move the image.
 */
package com.fenriria.ui.projects

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.fenriria.ui.components.rememberCacheImagePainter

@Composable
fun Zoom_Image(imageLink:String) {

    val navigator = LocalNavigator.currentOrThrow

    // Starts at 3x. The raw value builds up without a limit, but drawing clamps it to 1–6, so
    // after zooming to 10 the user must pinch back below 6 before the image visibly shrinks.
    val scale = remember { mutableStateOf(3f) }
    // No gesture updates this value, so rotationZ stays 0 and the gesture's rotate value has no
    // effect.
    val rotation = remember { mutableStateOf(0f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }

    Image(
        painter = rememberCacheImagePainter(imageLink),
        contentDescription = "Background Image",
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTransformGestures { centroid, pan, zoom, rotate ->
                    scale.value *= zoom
                    // Pan offsets add up without bounds.
                    offsetX.value += pan.x
                    offsetY.value += pan.y
                }
            }
            .graphicsLayer(
                scaleX = maxOf(1f, minOf(6f, scale.value)),
                scaleY = maxOf(1f, minOf(6f, scale.value)),
                rotationZ = rotation.value,
                translationX = offsetX.value,
                translationY = offsetY.value
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, // disable ripple
                onClick = { navigator.pop() }
            ),
        contentScale = ContentScale.Fit // Maintain aspect ratio
    )


}
