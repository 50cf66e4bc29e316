/*
 * Hosts a nested navigator rooted at UnknownScreen with fade transitions, and defines
 * UnknownScreenView, the blank full-size box that screen draws.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcelable

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition

import com.fenriria.core.navigation.NavTab

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class UnknownTab(
    val index: Int,
    val title: String
) : NavTab, Parcelable {

    /**
     * Excluded from the parcel and from equality, so it is null after restore until Content
     * composes again.
     */
    @IgnoredOnParcel
    override var innerNavigator: Navigator? = null

    override val options: TabOptions
        /**
         * index narrows to UShort by keeping its low 16 bits; 70000 becomes 4464.
         */
        @Composable get() = TabOptions(index = index.toUShort(), title = title)


    @Composable
    override fun Content() {
        Navigator(UnknownScreen()) { navigator ->
            innerNavigator = navigator
            FadeTransition(navigator)
        }
    }
}

@Composable
fun UnknownScreenView() {
   // Takes all available space and draws nothing inside it.
   Box(
       Modifier
           .fillMaxSize()
   )
}
