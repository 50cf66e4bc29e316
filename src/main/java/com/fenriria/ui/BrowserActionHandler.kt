/*
 * Process-wide single slot for the pending browser action. BrowserBottomSheet shows whatever is
 * set here, and clear() hides it again.
 */
package com.fenriria.ui

import kotlinx.coroutines.flow.MutableStateFlow

object BrowserActionHandler {
    val currentBrowserAction = MutableStateFlow<BrowserAction?>(null)

    fun setBrowserAction(browserAction: BrowserAction) {
        currentBrowserAction.value = browserAction
    }

    fun clear() {
        currentBrowserAction.value = null
    }
}
