// Stand-in for Firebase Auth: a local sign-in service with in-memory accounts, no network.
// Accounts are seeded at first use from the top-level "auth" node of the data file named by the
// system property `firebase.database.file` (see FirebaseDatabase.kt); that node is kept out of the
// Database tree. Format: a list of {"email", "password", "uid", "displayName"} objects, or a map
// uid -> {"email", "password", "displayName"}; a missing uid is generated.
// Extra public API for the other stand-ins and tests (not in the real SDK):
//   fun FirebaseAuth.createAccount(email: String, password: String, displayName: String?): FirebaseUser
//     adds an account without signing in; throws FirebaseAuthException (ERROR_INVALID_EMAIL,
//     ERROR_WEAK_PASSWORD, ERROR_EMAIL_ALREADY_IN_USE).
//   FirebaseAuth.reset(): signs out, drops the auth-state listeners and re-reads the accounts on next
//     use (call it after a test, before the next Application registers its listener).
// OAuth/OpenID sign-in is refused with ERROR_OPERATION_NOT_ALLOWED.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.readDataFile
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    private var seeded: MutableMap<String, Account>? = null // keyed by lower-case email
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val accounts: MutableMap<String, Account>
        get() = synchronized(this) { seeded ?: seed().also { seeded = it } }

    private fun seed(): MutableMap<String, Account> {
        val entries = when (val node = readDataFile()["auth"]) {
            is Map<*, *> -> node.map { (k, v) -> k.toString() to v }
            is List<*> -> node.map { null to it }
            else -> emptyList()
        }
        val map = LinkedHashMap<String, Account>()
        for ((key, v) in entries) {
            val a = v as? Map<*, *> ?: continue
            val email = a["email"]?.toString() ?: continue
            val user = FirebaseUser(a["uid"]?.toString() ?: key ?: newUid(), email, a["displayName"]?.toString(), false)
            map[email.lowercase()] = Account(user, a["password"]?.toString() ?: "")
        }
        return map
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        main.post { listener.onAuthStateChanged(this) }
    }

    fun signInAnonymously(): Task<AuthResult> = result {
        currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), null, null, true)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        return result {
            val account = find(email)
                ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            if (account.password != password) {
                throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            }
            account.user
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        require(email.isNotEmpty()) { "Given String is empty or null" }
        return try {
            find(email) ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            Tasks.forResult(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED", "Sign-in with ${provider.providerId} is not available in this build."))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException("ERROR_OPERATION_NOT_ALLOWED", "Sign-in with a provider credential is not available in this build."))

    fun signOut() {
        if (currentUser != null) setUser(null)
    }

    /** Stand-in only: adds an account (not signed in), as the server's registration would. */
    fun createAccount(email: String, password: String, displayName: String?): FirebaseUser = synchronized(this) {
        if (find(email) != null) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        FirebaseUser(newUid(), email, displayName, false).also { accounts[email.lowercase()] = Account(it, password) }
    }

    internal fun delete(user: FirebaseUser): Task<Void> {
        synchronized(this) { accounts.values.removeAll { it.user.uid == user.uid } }
        if (currentUser?.uid == user.uid) setUser(null)
        return Tasks.forResult(null)
    }

    private fun find(email: String): Account? {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        return accounts[email.lowercase()]
    }

    private fun result(signIn: () -> FirebaseUser): Task<AuthResult> = try {
        val user = signIn()
        if (currentUser !== user) setUser(user)
        Tasks.forResult(SignInResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { main.post { it.onAuthStateChanged(this) } }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    private class SignInResult(override val user: FirebaseUser) : AuthResult {
        override val additionalUserInfo: AdditionalUserInfo? = null
        override val credential: AuthCredential? = null
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        /** Stand-in only: forgets the signed-in user, listeners and accounts (re-read on next use). */
        @JvmStatic
        fun reset() {
            synchronized(shared) { shared.seeded = null }
            shared.currentUser = null
            shared.listeners.clear()
        }
    }
}
