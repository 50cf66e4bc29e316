/*
 * Makes Voyager tabs Parcelable and gives each one a mutable slot for a nested Navigator, null
 * until set.
 */
package com.fenriria.core.navigation

import android.os.Parcelable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.Tab

interface NavTab : Tab, Parcelable {
    var innerNavigator: Navigator?
}
