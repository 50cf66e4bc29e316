package com.fenriria.app_database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.app_database.entities.ProjectMetadataEntity

@Dao
interface ProjectMetadataDao {
    /**
     * Keep this query identical to the LiveData one so both views agree.
     */
    @Query("SELECT * FROM ProjectMetadataEntity")
    fun getProjectsList(): List<ProjectMetadataEntity>

    @Query("SELECT * FROM ProjectMetadataEntity")
    fun getProjectsListLiveData(): LiveData<List<ProjectMetadataEntity>>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM ProjectMetadataEntity where id = :id")
    suspend fun getProjectMetadata(id: String): ProjectMetadataEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProjectMetadataList(projectMetadataList: List<ProjectMetadataEntity>)

    /**
     * REPLACE overwrites any existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProjectMetadata(projectMetadata: ProjectMetadataEntity)

    // A default method: the given ProjectMetadataDao_Impl does not implement it.
    fun getAll(): List<ProjectMetadataEntity> = getProjectsList()
}
