/*
 * Awaits a Task and wraps its outcome, or anything it throws, in a Result.
 */
package com.fenriria.utils.extensions

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

suspend fun <T> Task<T>.awaitResult(): Result<T> = try {
    Result.success(await())
} catch (e: Throwable) {
    Result.failure(e)
    }
