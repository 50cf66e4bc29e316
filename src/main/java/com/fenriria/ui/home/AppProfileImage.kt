package com.fenriria.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The profile button's image: an account icon of the given size, tinted secondary, or onPrimary
 * when highlighted.
 */
@Composable
fun AppProfileImage(highlighted: Boolean, size: Dp) {
    Icon(
        imageVector = Icons.Filled.AccountCircle,
        contentDescription = "profile",
        modifier = Modifier.size(size),
        tint = if (highlighted) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.secondary
    )
}
