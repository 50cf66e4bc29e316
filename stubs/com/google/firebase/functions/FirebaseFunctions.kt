// Stand-in for Firebase Cloud Functions: the entry point. Callables run in this process on one
// background thread (see CallableServer), so no call reaches the network.
package com.google.firebase.functions

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FirebaseFunctions private constructor() {

    /** One thread, so calls are served one at a time and in order. */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "callable-functions").apply { isDaemon = true }
    }

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }

        @JvmStatic
        fun getInstance(): FirebaseFunctions = shared
    }
}
