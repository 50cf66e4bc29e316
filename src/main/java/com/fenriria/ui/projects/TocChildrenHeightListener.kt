/*
 * Stores a layout's measured pixel height in a shared state each time layout coordinates arrive,
 * after converting it to Dp with the given density.
 */
package com.fenriria.ui.projects

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class TocChildrenHeightListener(
    private val localDensity: Density,
    private val heightState: MutableState<Dp>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(childCoordinates: LayoutCoordinates) {
        // The pixel-to-Dp conversion needs the density as receiver, so it runs inside
        // with(localDensity).
        heightState.value = with(localDensity) {
            childCoordinates.size.height.toDp()  // Store current height (can increase or decrease)
        }
    }
}
