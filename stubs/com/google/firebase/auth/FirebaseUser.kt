// Stand-in for Firebase Auth's user and result types: plain holders for the local accounts in FirebaseAuth.kt.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val isAnonymous: Boolean,
) {
    /** Removes the account and signs it out. */
    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(this)
}

interface AuthResult {
    val user: FirebaseUser?
    val additionalUserInfo: AdditionalUserInfo?
    val credential: AuthCredential?
}

interface AdditionalUserInfo {
    val profile: Map<String, Any>?
}

abstract class AuthCredential

class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
