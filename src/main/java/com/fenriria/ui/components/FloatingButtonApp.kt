/*
 * Draws a round floating action button that opens a map screen at a fixed position and zoom. It
 * uses the Voyager navigator read from the composition.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.MapPageScreen

@Composable
fun FloatingButton(image: ImageVector, mapStyle: String?, lat:Double, long:Double, zoom:Double)
{
   // currentOrThrow throws if no Navigator is provided above this composable, so the button must
   // be placed inside a Navigator's content.
   val navigator = LocalNavigator.currentOrThrow

    // Each click pushes a new MapPageScreen onto the stack, centred on lat and long at the given
    // zoom, with mapStyle passed to the screen.
    FloatingActionButton(
        onClick = { navigator.push(MapPageScreen(AppLatLng(lat, long), mapStyle, zoom)) },
        shape = CircleShape,
        containerColor = MaterialTheme.colorScheme.primary
    ) {
        // The icon is drawn 42 by 42 dp and tinted onPrimary so that it contrasts with the
        // primary-coloured button.
        Icon(image,
            contentDescription = "",
            modifier = Modifier
                .width(42.dp)
                .height(42.dp)
                .padding(0.dp),
            tint = MaterialTheme.colorScheme.onPrimary
            )
    }
}
