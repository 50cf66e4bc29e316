/*
 * A Voyager screen with the fixed key "PrivacyPolicy" whose content is the PrivacyPolicy
 * composable, made Parcelable by @Parcelize.
 */
package com.fenriria.ui.profile

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
class PrivacyPolicyScreen  : NavScreen {
    override val key: String
        get() = "PrivacyPolicy"
    @Composable
    override fun Content() {
        PrivacyPolicy()
    }
}
