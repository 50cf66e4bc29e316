package com.fenriria.utils.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import com.fenriria.database.models.TableCell

@Composable
fun TableCell.getAdjustedCellHeight(): Double {
    return this.cellHeight?.let {
        // the cell height is scaled by the screen width relative to a 375dp reference width
        val screenWidth = LocalConfiguration.current.screenWidthDp
        val scalingRatio = screenWidth.toDouble() / 375.0
        // The height is truncated before scaling, so 40.7 on a 750dp-wide screen gives 80.0; a
        // null height gives 0.0.
        it.toInt() * scalingRatio
    } ?: 0.0
}
