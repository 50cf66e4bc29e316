@file:JvmName("UnknownTabKt")

package com.fenriria.ui.home.tabs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun UnknownScreenView() {
   // Draws nothing but still fills all available space.
   Box(
       Modifier
           .fillMaxSize()
   )
}
