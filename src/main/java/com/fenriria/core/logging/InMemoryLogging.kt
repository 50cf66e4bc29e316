/*
 * Keeps each log call routed to this tree in a process-wide list, newest first, and publishes
 * snapshots of it through LiveData. The list lives in the companion, so all instances share it,
 * and each change is made while holding its lock.
 */
package com.fenriria.core.logging

import androidx.lifecycle.MutableLiveData
import timber.log.Timber
import java.util.Date

class InMemoryLogging : Timber.DebugTree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null or blank tag becomes "NoTag". The throwable is not stored.
        val logTag = tag?.takeIf { s -> s.isNotBlank() } ?: "NoTag"
        addLog(InMemoryLog(logTag, Date(), message, InMemoryLog.Priority.fromInt(priority)))
    }

    companion object {
        private val logs = mutableListOf<InMemoryLog>()
        val logsLiveData: MutableLiveData<List<InMemoryLog>> = MutableLiveData(emptyList())

        fun addLog(log: InMemoryLog) = synchronized(logs) {
            logs.add(0, log) // Newest entries first
            // postValue allows calls off the main thread; a copy, so observers see each change.
            logsLiveData.postValue(logs.toList())
        }

        /**
         * Posts an empty copy so observers also see the reset.
         */
        fun clearLogs() = synchronized(logs) {
            logs.clear()
            logsLiveData.postValue(logs.toList())
        }
    }
}
