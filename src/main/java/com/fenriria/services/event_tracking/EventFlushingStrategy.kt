/*
 * Reads up to 150 stored tracking events from the DAO and sends them, with uid, app id and
 * platform fields, to the Firebase callable function postLogs. It deletes those rows locally only
 * when the reply map's status is "ok". The Result carries the number of events sent, or the error.
 */
package com.fenriria.services.event_tracking

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.app_database.dao.TrackingEventDao
import com.fenriria.services.appId
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * Caps one flush batch, so any extra rows wait for later calls.
 */
private const val FLUSH_EVENTS_LIMIT = 150

class EventFlushingStrategy (private val trackingEventDao: TrackingEventDao, private val context: Context) {
    suspend fun flushEvents(): Result<Int> {
        val events = trackingEventDao.getTrackingEvents(
            limit = FLUSH_EVENTS_LIMIT,
        )

        // With nothing stored, it succeeds with 0 and does not call the backend.
        if (events.isEmpty()) return Result.success(0)

        val function = Firebase.functions.getHttpsCallable("postLogs")

        // Each event is serialized through toMap, and uid falls back when no user is signed in.
        val data = mapOf(
            "events" to events.map { it.toMap() },
            "uid" to (FirebaseAuth.getInstance().currentUser?.uid ?: ""),
            "appId" to context.appId,
            "platform" to "android",
            "appVersion" to "3.5.42"
        )

        try {
            val result = function
                .call(data)
                .await()

            Timber.e("success ${result.data}")
            Timber.e("success data ${result?.data}")
            try {
                val response = result?.data as Map<String, Any>

                // Rows are deleted only after an ok status, so failed sends keep them for a retry.
                if (response["status"] == "ok") {
                    Timber.d("Deleting ${events.size} events")
                    trackingEventDao.deleteEvents(events)
                    return Result.success(events.size)
                }
                return Result.failure(Exception("Error: $response"))

            } catch (e: Exception) {
                Timber.e("error: ${e.message}")
                return Result.failure(e)
            }

        } catch (e: Exception) {
            Timber.e(e, "error: $e")
            return Result.failure(e)
        }
    }
}
