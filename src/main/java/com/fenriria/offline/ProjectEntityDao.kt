/*
 * Room queries over the ProjectEntity table. The CO variants suspend, and getListFlow emits again
 * whenever the table changes. The children-id searches match the id anywhere inside the stored
 * json text and return at most one row.
 */
package com.fenriria.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectEntityDao {
    @Query("SELECT * FROM ProjectEntity")
    fun getListFlow(): Flow<List<ProjectEntity>>

    @Query("SELECT * FROM ProjectEntity")
    fun getList(): List<ProjectEntity>

    /**
     * A row with an existing id is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllCO(entities: List<ProjectEntity>)

    @Query("DELETE FROM ProjectEntity")
    fun removeAll()

    @Query("SELECT * FROM ProjectEntity WHERE id = :id")
    fun getProjectEntityById(id: String): ProjectEntity?

    @Query("SELECT * FROM ProjectEntity WHERE id = :id")
    suspend fun getProjectEntityByIdCO(id: String): ProjectEntity?

    @Query("SELECT * FROM ProjectEntity WHERE json LIKE '%' || :childrenId || '%'")
    fun searchProjectByChildrenId(childrenId: String): ProjectEntity?

    @Query("SELECT * FROM ProjectEntity WHERE json LIKE '%' || :childrenId || '%'")
    suspend fun searchProjectByChildrenIdCO(childrenId: String): ProjectEntity?
}
