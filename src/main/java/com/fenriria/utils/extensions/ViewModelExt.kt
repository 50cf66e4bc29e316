/*
 * Resolves a ViewModel from the hosting AppCompatActivity's store when one is present, so
 * composables under that activity get the same instance for the same type and key. Without such an
 * activity it uses the local composition owner, and with neither it fails.
 */
package com.fenriria.utils.extensions

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
inline fun <reified VM : ViewModel> activityViewModel(
    owner: ViewModelStoreOwner =
        LocalActivity.current as? AppCompatActivity ?: LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
    key: String? = null,
    factory: ViewModelProvider.Factory? = null,
    extras: CreationExtras =
        if (owner is HasDefaultViewModelProviderFactory) {
            // Owners with a default factory supply their own creation extras, and any other owner
            // gets empty extras.
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
): VM {
    // If the owner's store already holds a ViewModel for this type and key, that instance is
    // returned instead of a new one being created.
    return viewModel<VM>(viewModelStoreOwner = owner, key = key, factory = factory, extras = extras)
}
