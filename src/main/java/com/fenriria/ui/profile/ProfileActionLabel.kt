/*
 * Renders the display text for each ProfileAction inside a row, mapping every enum case to a fixed
 * English label.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ProfileActionLabel(action: ProfileAction) {
    Text(
        text =
            when (action) {
                ProfileAction.logout -> "Logout"
                ProfileAction.deleteAccount -> "Delete Account"
            },
    )
}
