/*
 * Navigation screen that shows ViewCategory for one category id; the key embeds that id, so each
 * category gets its own key.
 */
package com.fenriria.ui.projects

import androidx.compose.runtime.Composable

import com.fenriria.core.navigation.NavScreen

import kotlinx.parcelize.Parcelize

@Parcelize
class ViewCategoryScreen(val categoryID:String="") : NavScreen {
    override val key: String
        get() = "ViewCategory-$categoryID"

    @Composable
    override fun Content() {
        ViewCategory(categoryID)
    }

}
