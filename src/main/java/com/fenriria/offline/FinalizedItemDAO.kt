package com.fenriria.offline

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface FinalizedItemDAO {


    /**
     * Returns the rowid of the row that was written. A row with a clashing key replaces the old
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(itemFinalized: ItemFinalized): Long

    /**
     * The loop runs as one transaction, so if any insert throws, none of the list is kept.
     */
    @Transaction
    suspend fun insertAll(itemFinalized: List<ItemFinalized>) {
        for (tourOffResponse in itemFinalized) {
            insertCO(tourOffResponse)
        }
    }



    @Query("DELETE FROM offline_data")
    fun deleteAll()

    /**
     * An empty categories list matches no rows.
     */
    @Query("SELECT * FROM offline_data where category in (:categories) and active=1 order by docId ")
    suspend fun getAllActiveItemsList(categories: List<String>?): List<ItemFinalized>

    /**
     * Emits 1 while the table is empty and 0 once it holds any row.
     */
    @Query("SELECT (SELECT COUNT(*) FROM offline_data ) == 0")
    fun watchCount():LiveData<Int>

    /**
     * Filters on type, not category, and returns the row with the highest docId.
     */
    @Query("SELECT * FROM offline_data where type=:category order by docId DESC limit 1")
    fun getLatestItem(category: String): ItemFinalized


    @Query("SELECT * FROM offline_data where active=1")
    fun getAllActiveItemsList(): List<ItemFinalized>

    /**
     * Only docId, json and docCatID are selected, capped at 150 rows ordered by docId.
     */
    @Query("Select DISTINCT docId,json,docCatID from offline_data Where category in (:categories) order by docID LIMIT 150")
    fun getAllItemsList(categories: List<String>?): List<ItemFinalized>?



    @Query("SELECT * FROM offline_data where id=:id and type=:category ")
    fun getItem(id: String, category: String): ItemFinalized

    /**
     * docId is returned under the name id.
     */
    @Query("SELECT docId as id, json as json FROM offline_data where active=1 ")
    fun getAllActiveItemsListMap(): List<ItemFinalizedMaps>

    @Query("SELECT docId as id, json as json FROM offline_data where active=1 and type in (:categories) ")
    suspend fun getAllActiveItemsListMap(categories: List<String>?): List<ItemFinalizedMaps>

}
