/*
 * Debounces a LiveData: each source emission cancels the pending coroutine and starts a new
 * delayed one, so only the last emission in a burst is forwarded.
 */
package com.fenriria.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun <T> LiveData<T>.debounce(duration:Long = 1000L, coroutineScope: CoroutineScope): MediatorLiveData<T> {

    val result = MediatorLiveData<T>()

    var job: Job? = null

    result.addSource(this) {

        job?.cancel()

        job = coroutineScope.launch {
            delay(duration)
            // This reads the source's value when the delay ends, not the emitted value.
            result.value = value
        }

    }

    return result
}
