/*
 * Hosts a nested navigator rooted at an InitialSplashScreen built from homeSection, fading between
 * screens and publishing the navigator in innerNavigator.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcelable

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition

import com.fenriria.InitialSplashScreen
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.home.HomeSection

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class SplashTab(
    val index: Int,
    val title: String,
    val homeSection: HomeSection
) : NavTab, Parcelable {

    /**
     * Not parcelled and not part of equals, which compares only index, title and homeSection.
     */
    @IgnoredOnParcel
    override var  innerNavigator: Navigator? = null

    override  val options: TabOptions
        @Composable get() = TabOptions(index = index.toUShort(), title = title)

    @Composable
    override fun Content(){
        Navigator(InitialSplashScreen(homeSection)){
            // Reassigned on each run of this lambda, so it tracks the navigator instance currently
            // shown.
            navigator -> innerNavigator = navigator
            FadeTransition(navigator)
        }
    }
}
