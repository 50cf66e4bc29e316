/*
 * A parcelable navigation screen whose content draws the search UI with an optional home section.
 */
package com.fenriria.ui.search

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import com.fenriria.ui.home.HomeSection
import kotlinx.parcelize.Parcelize

@Parcelize
data class SearchScreen(val homeSection: HomeSection?) : NavScreen {

    /**
     * The getter is constant, so the key is the same whatever home section is held.
     */
    override val key: String
        get() = "Search"

    @Composable
    override fun Content() {
        Search(homeSection)
    }
}
