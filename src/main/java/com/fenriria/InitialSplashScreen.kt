/*
 * A parcelable navigation screen that shows Splash for the given home section.
 */
package com.fenriria

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.home.Splash
import kotlinx.parcelize.Parcelize

@Parcelize
data class InitialSplashScreen(val homeSection: HomeSection): NavScreen {

    /**
     * The key is constant, so every instance shares it whatever its section.
     */
    override val key: String
        get() = "Splash"

    @Composable
    override fun Content() {
        Splash(homeSection)
    }
}
