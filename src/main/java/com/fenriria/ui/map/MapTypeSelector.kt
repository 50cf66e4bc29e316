/*
 * Draws a map-type picker whose open state and current choice both come from the caller, so it
 * changes neither itself and only reports taps through its callbacks. When expanded, the row gets
 * a white rounded background and shows one round image button per LasMapType before the layers
 * button. Tapping an image passes that type to onChooseMapType. The layers button is drawn in
 * every state and calls onToggle, which the caller uses to flip expanded.
 */
package com.fenriria.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.fenriria.database.R

@Composable
fun MapTypeSelector(expanded: Boolean,
                    onChooseMapType: (type: LasMapType) -> Unit,
                    type: LasMapType? = null,
                    onToggle: () -> Unit){
    // Clipping comes before background, so the white fill follows the 25.dp rounded corners
    // instead of a plain rectangle.
    Row(modifier = Modifier.clip(shape = RoundedCornerShape(25.dp))
        .background(if(expanded) Color.White else Color.Unspecified)
        ,horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
        // The type buttons are emitted before the toggle, so they sit to its left in the row.
        if(expanded) {
            LasMapType.entries.forEach {
                // With type left null, no entry matches and no button gets the highlight border.
                val selected = (type == it)
                FloatingActionButton(
                    onClick = { onChooseMapType(it) }, modifier = Modifier
                        .padding(5.dp)
                        .height(42.dp)
                        .width(42.dp)
                        .padding(0.dp),
                    shape = CircleShape
                ) {
                    // The when covers each enum case, so a new LasMapType will not compile until
                    // it gets a drawable here.
                    val resMapType = when (it) {
                        LasMapType.Hybrid -> R.drawable.hybrid
                        LasMapType.Vector -> R.drawable.normal_map
                        LasMapType.Satellite -> R.drawable.satellite_map
                    }
                    // Unselected icons still get a transparent 2.dp border, so selecting one does
                    // not change the icon's size; tint Unspecified keeps the drawable's own
                    // colors.
                    Icon(
                        modifier = Modifier
                            .fillMaxSize(0.99f)
                            .border(
                                2.dp,
                                if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                                CircleShape
                            )
                            .clip(CircleShape),
                        painter = painterResource(id = resMapType),
                        contentDescription = "${it.name} View",
                        tint = Color.Unspecified
                    )
                }

            }
        }
        FloatingActionButton(
            onClick = { onToggle() }, modifier = Modifier
                .padding(5.dp)
                .height(42.dp)
                .width(42.dp)
                .padding(0.dp),
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.primary
        ) {
            Icon(imageVector = Icons.Default.Layers, tint= Color.White, contentDescription = "Map type")
        }
    }
}

@Preview(showBackground = true)
@Composable
fun MapTypeSelectorPreview(){
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
        // The trailing lambda is the onToggle argument.
        MapTypeSelector(expanded = false, onChooseMapType = {}) {

        }
        MapTypeSelector(expanded = true, onChooseMapType = {}, type = LasMapType.Vector) {

        }
    }
}
