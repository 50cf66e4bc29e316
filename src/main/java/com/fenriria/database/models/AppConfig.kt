/*
 * Holds an app's configuration and derives display values from it: parsed colors, status-bar and
 * login flags, and the ordered home sections. asList and showProfileButton both read accountView's
 * accountButtonTabIdx. asList uses it to decide whether the account view becomes its own section,
 * and showProfileButton uses it to decide whether the current section shows a profile button. The
 * color getters read the color strings through the color extension and need them set.
 */
package com.fenriria.database.models

import android.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.database.NavigationTab
import com.fenriria.database.asHomeSection
import com.fenriria.color
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.theme.ServerColors

data class AppConfig(
    val appId: String? = null,
    val appVersion: String? = null,
    val headerImageUrl: String? = null,
    val lastUpdated: Long? = null,
    val loginRequired: Boolean? = false,
    val navColor: String? = null,
    val secondaryColor: String? = null,
    val thirdColor: String? = null,
    val versionCreateDate: Long? = null,
    val tabs: ArrayList<NavigationTab> = ArrayList<NavigationTab>(),
    val accountView: NavigationTab? = null,
    val supportEmail: String? = null,
    val privacyPolicy: String? = null,
    val termsOfService: String? = null,
    val accountButtonLabel: String = "Account",
    val accountButtonImageUrl: String = "",
    val projects: Map<String, Any>? = null,
    val library: LibraryConfig? = null,
    val supportFormId: String? = null,
    val loginMethod: String = "", // e.g. openID
    val statusBarStyle: String = "", // e.g. dark
    val openIDProviderId: String? = null,
    val openIDWebhook: String? = null,
    val notificationsEnabled: Boolean = false,
    val appShareMessage: String? = null,
    val appShareUrl: String? = null
){

    val isStatusBarDark: Boolean
        get() = (statusBarStyle == "dark")
    val isOpenId: Boolean
        get() {
            return loginMethod == "openID"
        }

    /**
     * A null navColor falls back to a fixed hex color; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    val navColorAndroid: Int
        get() = Color.parseColor(navColor ?: "#0d303e")


    val asList: List<HomeSection>
        get()  {
            val allTabs = tabs.toMutableList()
            // The account view is appended only when no configured tab has type "account" and its
            // index is null or not inside the list. For example, with 3 tabs an index of 1 keeps
            // it out, while 3 adds it.
            accountView?.let { acntView ->
                val hasAccountTab = (acntView.accountButtonTabIdx != null && acntView.accountButtonTabIdx < allTabs.size)
                val hasAcctTab = tabs.any({tab: NavigationTab -> (tab.type == "account") })
                if (hasAcctTab || hasAccountTab) {
                } else {
                    allTabs.add(acntView)
                }
            }
            // Sorting happens after the append, so an added account view lands by its own position
            // rather than last.
            return allTabs.sortedBy{ tab -> tab.position }.map{ tab -> tab.asHomeSection() }
        }

    /**
     * Gives true only when the indexed tab's type matches homeSection and the navigator holds at
     * most two screens. A null accountView, index or homeSection gives false.
     */
    fun showProfileButton(homeSection: HomeSection?, navigator: Navigator): Boolean {
        accountView?.let { acntView ->
            val acctBtnTab = acntView.accountButtonTabIdx
            if (acctBtnTab != null) {
                // Only the configured tabs, unsorted and without the account view
                val sections = tabs.map { tab -> tab.asHomeSection() }
                // The index must be below size minus one, so with 4 tabs indices 0 to 2 select a
                // section and 3 or more give null.
                val tab = if (acctBtnTab < sections.size - 1) {
                    sections[acctBtnTab]
                } else {
                    null
                }
                if (tab != null && homeSection != null) {
                    if (tab.type == homeSection.type && navigator.size <= 2) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun getServerColors(): ServerColors {
        // All three colors must be non-null, or the !! throws a NullPointerException.
        return ServerColors(navColor?.color!!, secondaryColor?.color!!, thirdColor?.color!!, isStatusBarDark)
    }

    fun getWhiteBackgroundTextColor(): androidx.compose.ui.graphics.Color {
        // A "dark" status bar style picks secondaryColor and any other style picks navColor; the
        // chosen color must be non-null.
        if (isStatusBarDark) {
            return secondaryColor?.color!!
        }
        else {
            return navColor?.color!!
        }
    }
}

/**
 * Returns the first section of type "map" in list order, or null if there is none.
 */
fun List<HomeSection>.findMapSection(): HomeSection? {
    this.forEach {
        if (it.type == "map")
            return it
    }
    return null
}
