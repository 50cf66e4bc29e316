/*
 * Renders one category title as a full-width gray band. It is meant to be called from a lazy list
 * item through invoke, with the category text fixed when the header is constructed.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ProfileCategoryHeader(private val cat: String) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int){
        Text(
            text = cat,
            modifier = Modifier
                .background(Color.LightGray)
                .padding(start = 10.dp, top = 20.dp, end = 0.dp, bottom = 5.dp)
                .fillMaxWidth(),
            color = Color.DarkGray,

        )
    }
}
