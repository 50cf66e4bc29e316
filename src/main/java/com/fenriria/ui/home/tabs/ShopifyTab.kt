/*
 * Hosts a nested Voyager navigator rooted at ShopifyScreen and exposes it through innerNavigator
 * once Content has composed.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcelable

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition

import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.shopify.ShopifyScreen

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class ShopifyTab(
    val index: Int,
    val title: String
) : NavTab, Parcelable{

    /**
     * Left out of the parcel and of data-class equality, so it is null after restore until Content
     * runs again.
     */
    @IgnoredOnParcel
    override var innerNavigator: Navigator? = null

    override val options: TabOptions
        /**
         * toUShort keeps the low 16 bits, so index -1 becomes 65535.
         */
        @Composable get() = TabOptions(index = index.toUShort(), title = title)


    @Composable
    override fun Content() {
        Navigator(ShopifyScreen()) { navigator ->
            innerNavigator = navigator
            FadeTransition(navigator)
        }
    }
}
