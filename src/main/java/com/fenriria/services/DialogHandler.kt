package com.fenriria.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Centralizes dialog display logic across the app through a single LiveData observable.
 * Observers of [accessDialogState] respond by displaying the appropriate dialog.
 */
object DialogHandler {
    /**
     * Starts at None, so new observers show nothing.
     */
    private val _accessDialogState = MutableLiveData<AccessDialog>(AccessDialog.None)
    val accessDialogState: LiveData<AccessDialog> = _accessDialogState

    /**
     * postValue works from any thread; several posts before delivery collapse to the last one.
     */
    fun showNoAccessDialog(message: String) {
        _accessDialogState.postValue(AccessDialog.NoAccessDialog(message))
    }

    fun showLoginRequiredDialog(message: String? = null) {
        _accessDialogState.postValue(AccessDialog.LoginRequiredDialog(message))
    }

    fun showErrorDialog(errorMessages: List<String>) {
        _accessDialogState.postValue(AccessDialog.ErrorDialog(errorMessages))
    }

    fun showGeneralDialog(message: String, title: String? = null) {
        _accessDialogState.postValue(AccessDialog.GeneralDialog(message, title))
    }

    /**
     * New observers receive the latest value, so skipping this re-shows the dialog.
     */
    fun dismissDialog() {
        _accessDialogState.postValue(AccessDialog.None)
    }
}
