/*
 * Reads the oldest tracking events up to a limit and deletes given events by timestamp.
 */
package com.fenriria.app_database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.fenriria.app_database.entities.TrackingEvent

@Dao
interface TrackingEventDao {
    @Query("SELECT * FROM TrackingEvent ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getTrackingEvents(limit: Int): List<TrackingEvent>

    /**
     * With the default ABORT strategy, inserting an event whose timestamp already exists throws.
     */
    @Insert
    fun insert(trackingEvent: TrackingEvent)

    @Query("DELETE FROM TrackingEvent")
    fun deleteAll()

    @Query("DELETE FROM TrackingEvent WHERE timestamp in (:timestamps)")
    fun deleteAllByTimestamps(timestamps: List<Long>)

    /**
     * Timestamp is the primary key, so passing events at 100 and 200 deletes just those two rows.
     */
    fun deleteEvents(trackingEvents: List<TrackingEvent>) {
        deleteAllByTimestamps(trackingEvents.map { it.timestamp })
    }
}
