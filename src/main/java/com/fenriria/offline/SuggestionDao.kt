/*
 * Room queries on the suggestionentity table that list every row, delete one row by id, and insert
 * a row.
 */
package com.fenriria.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SuggestionDao {
    @Query("SELECT * FROM suggestionentity")
    fun getAllSuggestions():List<SuggestionEntity>

    @Query("DELETE FROM suggestionentity WHERE id = :id")
    fun deleteCO(id: String)

    /**
     * REPLACE overwrites a row that already has the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(suggestionEntity : SuggestionEntity)
}
