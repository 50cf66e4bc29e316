/*
 * Splits the categories table by its downloadable flag: rows with 0 form the downloaded set and
 * rows with 1 the downloadable set. Each set can be read once or as LiveData sorted by category,
 * and deleted as a whole.
 */
package com.fenriria.app_database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.app_database.entities.CategoryEntity

@Dao
interface CategoryEntityDao {
    @Query("SELECT * FROM categories WHERE downloadable = 0 ORDER BY category")
    fun fetchDownloadedList(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE downloadable = 1 ORDER BY category")
    fun fetchDownloadableList(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE downloadable = 0 ORDER BY category")
    fun watchDownloadedLiveData(): LiveData<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE downloadable = 1 ORDER BY category")
    fun watchDownloadableLiveData(): LiveData<List<CategoryEntity>>

    @Query("DELETE FROM categories WHERE downloadable = 0")
    fun deleteDownloaded()

    @Query("DELETE FROM categories WHERE downloadable = 1")
    fun deleteDownloadable()

    /**
     * REPLACE overwrites any row with a matching primary key, so re-inserting a refreshed list
     * updates rows instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(categories: List<CategoryEntity>)
}
