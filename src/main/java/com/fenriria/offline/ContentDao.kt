/*
 * Room DAO for the content_model table, where an insert replaces any row with the same id; rows
 * can be listed, fetched by id or deleted by id.
 */
package com.fenriria.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(contentModelEntity: ContentModelEntity)

    @Query("SELECT * FROM content_model")
    fun getContentList(): List<ContentModelEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM content_model WHERE id = :id")
    suspend fun getContentModel(id: String): ContentModelEntity?

    @Query("DELETE FROM content_model WHERE id = :id")
    suspend fun deleteById(id: String)
}
