/*
 * Holds the signed-in user for observers, but it changes only when refreshAuthState is called,
 * since nothing here listens for auth changes.
 */
package com.fenriria.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

// Exposes the current Firebase user as observable LiveData.
object CurrentUserManager  {
    private val _currentUserLiveData = MutableLiveData<FirebaseUser?>(null)
    val currentUserLiveData: LiveData<FirebaseUser?> = _currentUserLiveData

    /**
     * A passed-in FirebaseAuth is used first, otherwise the default instance, and postValue lets
     * this run on any thread.
     */
    fun refreshAuthState(auth: FirebaseAuth? = null) {
        val authInstance = auth ?: Firebase.auth
        _currentUserLiveData.postValue(authInstance.currentUser)
    }
}
