package com.fenriria.services

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class UserProfileManager {

    private val _userProfileState = MutableLiveData<Map<String, Any>>()
    val userProfileState: LiveData<Map<String, Any>> = _userProfileState

    fun updateUserProfileState(map: Map<String, Any>) {
        // LiveData setValue must run on the main thread; the profile cache is read on IO.
        if (Looper.myLooper() == Looper.getMainLooper()) _userProfileState.value = map
        else _userProfileState.postValue(map)
    }

    fun getUserProfileMap(): Map<String, Any> {
        // Empty until the first update.
        return _userProfileState.value ?: emptyMap()
    }
}
