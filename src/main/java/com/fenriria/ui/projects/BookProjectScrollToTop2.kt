package com.fenriria.ui.projects

import androidx.compose.foundation.ScrollState

/**
 * Same instant jump to offset 0 as scrollToTop.
 */
suspend fun scrollToTop2(scrollState : ScrollState){
    scrollState.scrollTo(0)
}
