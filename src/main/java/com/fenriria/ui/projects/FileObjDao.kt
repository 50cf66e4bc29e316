package com.fenriria.ui.projects

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.database.models.FileObj

@Dao
interface FileObjDao {

    @Query("SELECT * FROM fileObj WHERE id = :id")
    fun getFileObjLiveData(id: String): LiveData<FileObj?>

    @Query("SELECT * FROM fileObj WHERE id = :id")
    suspend fun getFileObj(id:String): FileObj?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFileObj(fileObj: FileObj)

    /**
     * Not suspend, so callers must already be off the main thread.
     */
    @Delete
    fun deleteFileObj(oldestTemporaryFileObj: FileObj)

    /**
     * A row counts as stored whether it was a temporary or a permanent download, newest first.
     */
    @Query("SELECT * FROM fileObj ORDER BY lastUpdated DESC")
    fun getAllStoredFileObjs(): LiveData<List<FileObj>>

    @Query("SELECT * FROM fileObj WHERE bookmarked = 1 ORDER BY bookmarkedDate DESC")
    fun getAllBookmarkedFileObjs(): LiveData<List<FileObj>>

    @Query("UPDATE fileObj SET bookmarked = 0, bookmarkedDate = NULL WHERE bookmarked = 1")
    suspend fun deleteAllBookmarkedContent()

    /**
     * Bookmarked rows stay, so clearing stored content keeps the bookmarks.
     */
    @Query("DELETE FROM fileObj WHERE bookmarked = 0")
    suspend fun deleteAllStoredContent()

    /**
     * Here every row that is neither a permanent download nor bookmarked counts as temporary.
     * Oldest means the smallest lastUpdated.
     */
    @Query("SELECT * FROM fileObj WHERE permanentDownload = 0 AND bookmarked = 0 ORDER BY lastUpdated ASC LIMIT 1")
    suspend fun getOldestTemporaryFileObj(): FileObj?

    @Query("SELECT COUNT(*) FROM fileObj WHERE permanentDownload = 0 AND bookmarked = 0")
    suspend fun getTemporaryFileObjsCount(): Int
}
