/*
 * Room DAO over the itemfinalized table. Single and batch inserts replace rows on conflict. Reads
 * return whole rows or the reduced ItemFinalizedMaps projection, and several of them skip rows
 * whose status is 'inactive'. Some reads are suspend and others block the calling thread.
 * Overloads with the same name differ only in whether a category list narrows the result.
 */
package com.fenriria.offline

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface FinalizedItemDAO {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(itemFinalized: ItemFinalized): Long

    @Transaction
    suspend fun insertAll(itemFinalized: List<ItemFinalized>) {
        for (item in itemFinalized) {
            insertCO(item)
        }
    }



    @Query("DELETE FROM itemfinalized")
    fun deleteAll()

    /**
     * Matches rows whose category is in the list and whose status is not 'inactive'; an empty list
     * matches no row.
     */
    @Query("SELECT * FROM itemfinalized WHERE category IN (:categories) and status != 'inactive'")
    suspend fun getAllActiveItemsList(categories: List<String>): List<ItemFinalized>

    /**
     * Emits the number of rows in the table.
     */
    @Query("SELECT COUNT(*) FROM itemfinalized")
    fun watchCount():LiveData<Int>

    /**
     * The row of the category with the highest lastUpdated, or null when it has none.
     */
    @Query("SELECT * FROM itemfinalized WHERE category=:category ORDER BY lastUpdated DESC LIMIT 1")
    fun getLatestItem(category: String): ItemFinalized?


    @Query("SELECT * FROM itemfinalized where status != 'inactive'")
    fun getAllActiveItemsList(): List<ItemFinalized>

    /**
     * Active items of the given categories.
     */
    @Query("SELECT * FROM itemfinalized WHERE category IN (:categories) and status != 'inactive'")
    fun getAllItemsList(categories: List<String>): List<ItemFinalized>



    /**
     * A row must match both id and category; returns null when none does.
     */
    @Query("SELECT * FROM itemfinalized WHERE id = :id AND category=:category")
    fun getItem(id: String, category: String): ItemFinalized?

    @Query("SELECT id, category,firstLabel,lat, lng, lastUpdated, iconUrl, mapCalloutLabel FROM itemfinalized where status != 'inactive'")
    fun getAllActiveItemsListMap(): List<ItemFinalizedMaps>

    @Query("SELECT id, category,firstLabel,lat, lng, lastUpdated, iconUrl, mapCalloutLabel FROM itemfinalized WHERE category IN (:categories) and status != 'inactive'")
    suspend fun getAllActiveItemsListMap(categories: List<String>): List<ItemFinalizedMaps>

}
