/*
 * Room access to subscriptions: upsert one, list them sorted by lastUpdated, or look one up by id.
 */
package com.fenriria.app_database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.app_database.entities.SubscriptionEntity

@Dao
interface SubscriptionDao {

    /**
     * REPLACE turns a repeated primary key into an overwrite rather than a constraint error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: SubscriptionEntity)

    /**
     * Ascending by lastUpdated, while the live query below is descending, so the two give opposite
     * orders.
     */
    @Query("SELECT * FROM SubscriptionEntity ORDER BY lastUpdated")
    fun getAllList(): List<SubscriptionEntity>

    @Query("SELECT * FROM SubscriptionEntity ORDER BY lastUpdated DESC")
    fun getAllLive(): LiveData<List<SubscriptionEntity>>

    /**
     * Returns null when no row has this id, and runs synchronously on the calling thread.
     */
    @Query("SELECT * FROM SubscriptionEntity WHERE id=:id")
    fun getSubscriptionEntityById(id: String): SubscriptionEntity?

}
