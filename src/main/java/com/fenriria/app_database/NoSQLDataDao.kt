package com.fenriria.app_database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NoSQLDataDao {
    /**
     * Returns null when no row has this path.
     */
    @Query("SELECT * FROM nosqldata WHERE path = :path")
    fun get(path: String): NoSQLData?

    @Query("SELECT * FROM nosqldata WHERE path = :path")
    fun getLiveData(path: String): LiveData<NoSQLData?>

    /**
     * REPLACE, so a second write to a path (e.g. the ads of a later config) overwrites the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: NoSQLData)

    @Insert
    fun insertAll(data: List<NoSQLData>)
}
