/*
 * Both functions suspend while the given scroll state jumps, without animation, to offset zero.
 */
package com.fenriria.ui.projects

import androidx.compose.foundation.ScrollState

suspend fun scrollToTop(scrollState : ScrollState){
    scrollState.scrollTo(0)
}

suspend fun scrollToTop2(scrollState : ScrollState){
    scrollState.scrollTo(0)
}
