/*
 * Calls Firebase HTTPS callable functions from coroutines and wraps the awaited result, or any
 * thrown error, in a Result. callHttpsFunction looks up the callable by name and delegates to
 * callWithResult. It also logs any failure together with the function name and payload.
 */
package com.fenriria.utils.extensions

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableReference
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.tasks.await
import timber.log.Timber

suspend inline fun HttpsCallableReference.callWithResult(data: Map<String, Any>): Result<HttpsCallableResult> {
    // runCatching also catches CancellationException, so cancelling the coroutine yields a failed
    // Result here instead of propagating.
    return runCatching {
        call(data).await()
    }
}

suspend inline fun FirebaseFunctions.callHttpsFunction(name: String, data: Map<String, Any> = emptyMap()): Result<HttpsCallableResult> {
    val callable = this.getHttpsCallable(name)
    return callable.callWithResult(data).onFailure { e ->
        Timber.tag("FirebaseFunctions").e(e, "Error calling HTTPS function $name with data: $data")
    }
}
