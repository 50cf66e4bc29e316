/*
 * Maps a LabelBoxAlignment to a Compose Alignment; Top and Bottom anchor at the start edge, and
 * Center centres both ways.
 */
package com.fenriria.database.models

import androidx.compose.ui.Alignment

fun LabelBoxAlignment.toBoxAlignment() = when(this){
    LabelBoxAlignment.Top -> Alignment.TopStart
    LabelBoxAlignment.Center -> Alignment.Center
    LabelBoxAlignment.Bottom -> Alignment.BottomStart
}
