/*
 * Tags Crashlytics reports with a user id, taking it from the given sign-in result first and from
 * the current session's user otherwise.
 */
package com.fenriria.database.utils

import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsHelper {

    fun attachUserId(authResult: AuthResult? = null) {
        val uid = authResult?.user?.uid
            ?: FirebaseAuth.getInstance().currentUser?.uid

        FirebaseCrashlytics.getInstance().setUserId(uid ?: "")
    }

}
