/*
 * Draws a row of star icons that shows an integer rating and, when editing is enabled, lets a
 * touch set it. Each star is tinted by comparing its 1-based position with the rating state.
 * Touching a star writes its position to that state and raises a shared pressed flag. The flag
 * drives a spring animation of the star size, and lifting or cancelling the touch clears it.
 */
package com.evrenix.compose_rating_bar

import android.view.MotionEvent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Writes go to the caller's MutableState, so the caller sees the new rating; the default state is
 * remembered only inside this composable.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RatingBarView(
    modifier: Modifier = Modifier,
    rating: MutableState<Int> = remember { mutableStateOf(0) },
    isRatingEditable: Boolean = false,
    starSize: Dp = 48.dp,
    starsPadding: Dp = 4.dp,
    isViewAnimated: Boolean = true,
    numberOfStars: Int = 5,
    starIcon: Painter = painterResource(id = android.R.drawable.star_off),
    contentDescription: String = "rating",
    ratedStarsColor: Color = Color.Yellow,
    unRatedStarsColor: Color = Color.DarkGray
) {


    // One flag serves the whole row, so a press on any star enlarges every star when animation is
    // on.
    val selected = remember { mutableStateOf(false) }


    // For example, with the default starSize of 48.dp the target becomes 54.dp while pressed, then
    // springs back to 48.dp.
    val animatedSize by animateDpAsState(
        targetValue = when {
            selected.value -> starSize + (6.dp)
            else -> starSize
        },
        spring(dampingRatio = Spring.DampingRatioLowBouncy)
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Positions start at 1, so a rating of 0 tints no star; if numberOfStars is below 1 the
        // range is empty and the row is empty.
        for (i in 1..numberOfStars) {

            Icon(painter = starIcon,
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(
                        when {
                            isViewAnimated -> animatedSize
                            else -> starSize
                        }
                    )
                    .padding(start = 0.dp, top = 0.dp, end = starsPadding, bottom = 0.dp)
                    .pointerInteropFilter { event ->
                        if (isRatingEditable) when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                selected.value = true
                                // Tapping the third star sets the rating to 3, which tints stars 1
                                // to 3 with ratedStarsColor.
                                rating.value = i
                            }
                            MotionEvent.ACTION_CANCEL -> {
                                selected.value = false
                            }
                            MotionEvent.ACTION_UP -> {
                                selected.value = false
                            }
                        }
                        // Returning false when not editable leaves the touch events unconsumed.
                        isRatingEditable
                    },
                tint = when {
                    i <= rating.value -> ratedStarsColor
                    else -> unRatedStarsColor
                }
            )
        }
    }
}
