/*
 * Makes Voyager screens Parcelable and requires each implementer to supply its own key.
 */
package com.fenriria.core.navigation

import android.os.Parcelable
import cafe.adriel.voyager.core.screen.Screen

interface NavScreen : Screen, Parcelable {
    override val key: String
}
