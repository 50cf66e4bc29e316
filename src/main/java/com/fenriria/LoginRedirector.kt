/*
 * Holds one process-wide redirect action in a StateFlow, where null means none is pending;
 * clearAction resets it.
 */
package com.fenriria

import kotlinx.coroutines.flow.MutableStateFlow

object LoginRedirector {
    val loginRedirectAction = MutableStateFlow<LoginRedirectAction?>(null)

    fun setAction(action: LoginRedirectAction) {
        loginRedirectAction.value = action
    }

    fun clearAction() {
        loginRedirectAction.value = null
    }

}
