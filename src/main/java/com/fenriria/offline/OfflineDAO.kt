/*
 * Room data access for the ItemDto table. It can read all items or items by category, capped at
 * 70000 rows, either as Flows that re-emit when the table changes or as plain lists on the calling
 * thread. It can look up one row by id and category, insert with replace on conflict, update an
 * icon URL, count rows and clear the table.
 */
package com.fenriria.offline

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDAO {

    /**
     * Room re-runs this query and emits a new list whenever the ItemDto table changes.
     */
    @Query("SELECT * FROM ItemDto limit 70000")
    @WorkerThread
    fun getAllItems(): Flow<List<ItemDto>>

    /**
     * This runs synchronously and blocks the caller, so it must be called off the main thread.
     */
    @Query("SELECT * FROM ItemDto limit 70000")
    fun getAllItemsList(): List<ItemDto>


    @Query("SELECT * FROM ItemDto where category=:category limit 70000 ")
    @WorkerThread
    fun getAllItems(category: String): Flow<List<ItemDto>>


    @Query("SELECT * FROM ItemDto where category =:category limit 70000")
    fun getAllItemsList(category: String): List<ItemDto>

    /**
     * An empty categories list matches no rows.
     */
    @Query("SELECT * FROM ItemDto where category in (:categories) limit 70000")
    fun getAllItemsList(categories: List<String>): List<ItemDto>


    /**
     * Matches on both id and category and returns null when no row matches.
     */
    @Query("SELECT * FROM ItemDto where id =:id AND category =:category limit 1")
    fun getItemByIdAndCat(id: String, category: String): ItemDto?

    @Query("SELECT json FROM ItemDto where id =:id AND category =:category limit 1")
    fun getJSON(id: String, category: String): String?


    @Query("select count(*) from ItemDto")
    suspend fun getCount(): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ItemDto): Long

    /**
     * Inserts rows one by one through insertCO inside a single transaction. With REPLACE, a later
     * item that clashes on the key overwrites the earlier one.
     */
    @Transaction
    open suspend fun insertAll(items: List<ItemDto>) =
        items.forEach { item -> insertCO(item) }

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(item: ItemDto)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllCO(items: List<ItemDto>)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg items: ItemDto)

    /**
     * Returns the number of rows changed, which is 0 when no row has this id and category.
     */
    @Query("UPDATE ItemDto SET iconUrl = :iconUrl WHERE id = :id AND category = :category")
    suspend fun update(iconUrl: String, id: String, category: String): Int


    @Query("SELECT count(*) from ItemDto")
    fun countLive(): LiveData<Int?>

    @Query("DELETE FROM ItemDto")
    fun deleteAll()
}
