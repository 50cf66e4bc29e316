/*
 * Wraps content in a Box and reports through a callback each time the share of its area that lies
 * inside all of its ancestor layouts crosses a threshold. Layout callbacks write the window-space
 * bounds and the ancestor-clipped bounds into state. A derived ratio reads those bounds and a
 * lifecycle flag, and an effect keyed on that ratio compares it with the previous ratio, so the
 * callback fires only on crossings. With fireOnlyWhenVisible, a lifecycle observer keeps the flag
 * in step with START and STOP.
 */
package com.fenriria.utils

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@SuppressLint("UnrememberedMutableState")
@Composable
internal fun VisibilityTracker(
    threshold: Float = 1.0f, // percent threshold, in this case 100%.
    onVisibilityChanged: (Boolean) -> Unit,
    fireOnlyWhenVisible: Boolean = true, // only fire events when composition STARTED
    content: @Composable () -> Unit
) {
    // bounds represents the bounds of this composable
    var bounds: Rect by remember { mutableStateOf(Rect(-1f, -1f, -1f, -1f)) }
    // visibleBounds represents the visible portion of this composable
    var visibleBounds: Rect by remember { mutableStateOf(Rect.Zero) }
    // Starts false, so with fireOnlyWhenVisible the ratio stays 0 until an ON_START event sets it.
    var isStarted: Boolean by remember {
        mutableStateOf(
            false
        )
    }
    val visibleRatio by remember {
        derivedStateOf {
            when {
                fireOnlyWhenVisible && !isStarted -> 0.0f
                // The initial Rect(-1f, -1f, -1f, -1f) has zero width, so it counts as empty
                // before the first layout and the area division below is skipped.
                bounds.isEmpty -> 0.0f
                else -> {
                    val visibleArea =
                        (visibleBounds.right - visibleBounds.left) * (visibleBounds.bottom - visibleBounds.top)
                    val boundArea = (bounds.right - bounds.left) * (bounds.bottom - bounds.top)
                    // For example, bounds of 100x200 with a visible part of 100x100 give 0.5,
                    // which is below the default threshold of 1.0.
                    visibleArea / boundArea
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                // bound of this composable.
                bounds = coordinates.toRect()
                // calculate the visible bounds in window coordinates by intersecting with every parent.
                var visibleRect: Rect? = bounds
                var parentCoords = coordinates.parentLayoutCoordinates
                while (parentCoords != null) {
                    // Each ancestor's window rectangle clips the running rectangle, leaving the
                    // part of this composable that lies inside every ancestor.
                    visibleRect = visibleRect?.intersect(parentCoords.toRect())
                    parentCoords = parentCoords.parentLayoutCoordinates
                }
                visibleBounds = visibleRect ?: Rect.Zero
            }
    ) { content() }

    // Observe all composition turns using a side effect and trigger onVisibilityChanged appropriately
    var lastVisibleRatio: Float by remember { mutableFloatStateOf(0.0f) }
    LaunchedEffect(visibleRatio) {
        val wasVisible = lastVisibleRatio >= threshold
        val isVisible = visibleRatio >= threshold
        // Only the side of the threshold matters: with threshold 1.0, a change from 0.4 to 0.6
        // fires nothing, while a change from 0.9 to 1.0 fires true.
        if (wasVisible != isVisible) {
            onVisibilityChanged(isVisible)
        }
        // This is stored after the comparison, so the next run compares against this ratio.
        lastVisibleRatio = visibleRatio
    }

    // Observe for the composition lifecycle
    if (fireOnlyWhenVisible) {
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner, so a new owner removes the old observer and registers a new one.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                isStarted = when (event) {
                    Lifecycle.Event.ON_START -> true
                    Lifecycle.Event.ON_STOP -> false
                    else -> isStarted
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)

            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }
}

/**
 * Builds a window-space rectangle from the top-left position plus the size in pixels; position
 * (10, 20) with size 30x40 gives Rect(10, 20, 40, 60).
 */
fun LayoutCoordinates.toRect(): Rect {
    val top = positionInWindow().y
    val left = positionInWindow().x
    val right = left + size.width
    val bottom = top + size.height
    return Rect(left, top, right, bottom)
}
