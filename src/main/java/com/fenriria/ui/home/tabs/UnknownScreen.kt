/*
 * A parcelable screen whose content is UnknownScreenView, an empty box filling its space.
 */
package com.fenriria.ui.home.tabs

import android.os.Parcelable

import androidx.compose.runtime.Composable

import com.fenriria.core.navigation.NavScreen

import kotlinx.parcelize.Parcelize

@Parcelize
class UnknownScreen  : NavScreen, Parcelable{

    @Composable
    override fun Content(){
        UnknownScreenView()
    }

    /**
     * Fixed string, so every instance returns the same key.
     */
    override val key: String
        get() = "UnknownScreen"
}
