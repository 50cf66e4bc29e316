/*
 * Sends profile edits to the "userUpdateApp" Firebase callable function and reports progress
 * through updatingProfileLiveData. That flag is set true before the call and reset to false in
 * both the success and failure listeners, so observers can show a busy state.
 */
package com.fenriria.ui.profile

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.di.BaseViewModel
import com.fenriria.services.DialogHandler
import com.fenriria.services.appId
import timber.log.Timber

class EditProfileViewModel(val app: Application) : BaseViewModel(app) {
    val updatingProfileLiveData = MutableLiveData(false)

    /**
     * onUpdated runs only when the response map has status "ok". Any other status shows the
     * response's "error" entry in an error dialog.
     */
    fun updateProfileData(userMap: Map<String, Any?>, onUpdated: () -> Unit) {
        // uid is null when no user is signed in, and it is sent as null.
        val data = mapOf(
            "appId" to app.appId,
            "appVersion" to "3.5.42",
            "platform" to "android",
            "uid" to Firebase.auth.currentUser?.uid,
            "user" to userMap
        )
        // postValue hands the update to the main thread, so observers see it asynchronously rather
        // than at once.
        updatingProfileLiveData.postValue(true)
        Firebase.functions
            .getHttpsCallable("userUpdateApp")
            .call(data)
            .addOnSuccessListener {
                updatingProfileLiveData.postValue(false)
                Timber.e("Success: ${it.data}")
                (it.data as Map<String, Any>)
                    .apply {
                        if ((this["status"] as String) == "ok") {
                            onUpdated.invoke()
                        } else
                            DialogHandler.showErrorDialog(listOf("${this["error"]}"))
                    }


            }
            .addOnFailureListener {
                updatingProfileLiveData.postValue(false)
                Timber.e(it, "Error: ${it.message}")
                // When the exception has no message, the dialog shows a generic text.
                DialogHandler.showErrorDialog(listOf(it.message ?: "Some error occurred"))
            }
    }
}
