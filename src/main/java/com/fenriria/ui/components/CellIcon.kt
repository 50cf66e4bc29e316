/*
 * Draws a list-cell icon as a 40dp image loaded through rememberCacheImagePainter, so a cached
 * local copy is used when one is found.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Icon cell: a 40dp image, vertically centered in a full-height padded column.
 */
@Composable
fun CellIcon(
    modifier: Modifier = Modifier,
    iconImageUrl: String,
) {
    // fillMaxHeight gives the column the parent's full height, which lets Arrangement.Center
    // center the icon vertically.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // With the default ContentScale.Fit, the whole image is scaled to fit the 40dp box and
        // keeps its aspect ratio.
        val painter = rememberCacheImagePainter(iconImageUrl)
        Image(
            painter = painter,
            contentDescription = "Cover Image",
            modifier = Modifier.size(40.dp)
        )
    }
}
