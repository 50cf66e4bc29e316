/*
 * Supplies BaseLasActivity's AppContainer to composables and fails when no provider is present.
 */
@file:JvmName("BaseLasActivityKt")

package com.fenriria.core

import androidx.compose.runtime.staticCompositionLocalOf
import com.fenriria.di.AppContainer

val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("No AppContainer provided")
}
