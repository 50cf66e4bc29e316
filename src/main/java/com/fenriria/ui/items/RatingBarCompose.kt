/*
 * Shows a title above an editable whole-star rating bar. The caller's Float rating is copied into
 * a remembered MutableState of whole stars, keyed on rating, and handed to RatingBarView, which
 * writes taps straight into it. A LaunchedEffect watching that state reports each new star count
 * through onRatingChange. When the caller passes a new rating back in, the remembered state is
 * rebuilt from it.
 */
package com.fenriria.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.evrenix.compose_rating_bar.RatingBarView

/**
 * Stateless: the stars show only the rating passed in, so the caller must feed each new value back
 * through rating.
 */
@Composable
fun RatingBarCompose(
    title: String,
    rating: Float,
    topPadding: Dp = 10.dp,
    ratingBarSize : Dp = 45.dp,
    textSize: Int = 14,
    weight : FontWeight = FontWeight.Normal,
    maxStars: Int = 5,
    onRatingChange: (Float) -> Unit
) {
    // Only the top edge is padded, by topPadding, which defaults to 10.dp.
    Column(
        modifier = Modifier
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is always black. textSize is a plain Int, turned into sp here.
        Text(
            text = title,
            color = Color.Black,
            fontSize = textSize.sp,
            fontWeight = weight
        )

        // The project's own rating bar works in whole stars; a tap's count goes to onRatingChange.
        val stars = remember(rating) { mutableStateOf(rating.toInt()) }
        // Keyed on the star count, so the effect reruns only when a tap changes it. Example:
        // rating 3.0 gives stars 3, and tapping the fourth star sets stars to 4, which reports
        // 4.0.
        LaunchedEffect(stars.value) {
            // When 4.0 comes back as rating, stars is rebuilt at 4 and the effect key is
            // unchanged, so nothing is reported twice.
            if (stars.value.toFloat() != rating) onRatingChange(stars.value.toFloat())
        }
        // The MutableState itself is passed, so RatingBarView and the effect above share one
        // value.
        RatingBarView(
            modifier = Modifier.padding(2.dp),
            rating = stars,
            isRatingEditable = true,
            starSize = ratingBarSize,
            numberOfStars = maxStars,
            ratedStarsColor = Color(0xFFED7F22),
            unRatedStarsColor = Color.DarkGray.copy(alpha = 0.3f)
        )
    }
}
