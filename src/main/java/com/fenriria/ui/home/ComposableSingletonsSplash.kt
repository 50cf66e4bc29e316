package com.fenriria.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSplash {
    /**
     * Held in an object, so this lambda is built once and the same instance is reused instead of a
     * new one per composition.
     */
    internal val lambda1: (@Composable() () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = "profile",
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
