/*
 * Room access to cached function calls: read them oldest first, insert them, and remove each one
 * by its id.
 */
package com.fenriria.app_database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.fenriria.app_database.entities.CachedFunctionCallEntity

@Dao
interface CachedFunctionCallDao {
    @Query("SELECT * FROM CachedFunctionCallEntity ORDER BY timestamp ASC")
    suspend fun getAll(): List<CachedFunctionCallEntity>

    @Insert
    fun insert(vararg items: CachedFunctionCallEntity)

    /**
     * Room matches the row to delete by its primary key id.
     */
    @Delete
    fun delete(item: CachedFunctionCallEntity)
}
