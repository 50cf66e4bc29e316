/*
 * Global loading state: setAppLoading posts a state with an optional message, and
 * dismissAppLoading posts null to clear it.
 */
package com.fenriria.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object AppLoadingHandler {
    private val _appLoadingState = MutableLiveData<AppLoadingState?>(null)
    val appLoadingState: LiveData<AppLoadingState?> = _appLoadingState

    fun setAppLoading(msg: String? = null) {
        // postValue can be called from any thread; if several posts arrive before dispatch, only
        // the last one is delivered.
        _appLoadingState.postValue(
            AppLoadingState(
                msg
            )
        )
    }

    fun dismissAppLoading() {
        _appLoadingState.postValue(null)
    }
}
