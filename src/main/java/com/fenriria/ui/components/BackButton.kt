package com.fenriria.ui.components

import androidx.compose.runtime.Composable

@Composable
fun BackButton( text: String) {
}
