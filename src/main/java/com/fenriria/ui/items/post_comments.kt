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
import com.gowtham.ratingbar.RatingBar
import com.gowtham.ratingbar.RatingBarConfig
import com.gowtham.ratingbar.RatingBarStyle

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
    onRatingChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color.Black,
            fontSize = textSize.sp,
            fontWeight = weight
        )

        val ratingBarConfig = RatingBarConfig()
            .style(RatingBarStyle.Normal)
            .size(ratingBarSize)
            .activeColor(Color(0xFFED7F22))
            .inactiveColor(Color.DarkGray.copy(alpha = 0.3f))
        // Every change during a tap or drag goes to onRatingChange; the separate onRatingChanged
        // callback is ignored.
        RatingBar(
            value = rating,
            modifier = Modifier.padding(2.dp),
            config = ratingBarConfig,
            onValueChange = { r ->
                onRatingChange(r)

            },
            onRatingChanged = {}
        )
    }
}
