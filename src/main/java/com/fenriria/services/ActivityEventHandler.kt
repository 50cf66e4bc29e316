/*
 * A process-wide one-shot event bus: sendEvent queues into a buffered channel, and each event goes
 * to a single collector of events.
 */
package com.fenriria.services

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object ActivityEventHandler {
    private val eventChannel = Channel<ActivityEvent>(Channel.BUFFERED)
    val events: Flow<ActivityEvent> = eventChannel.receiveAsFlow()

    fun sendEvent(event: ActivityEvent) {
        // trySend never suspends; if the buffer is full, the failed result is ignored and the
        // event is dropped.
        eventChannel.trySend(event)
    }
}
