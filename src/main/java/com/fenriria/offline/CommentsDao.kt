package com.fenriria.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.services.CommentEntity

@Dao
interface CommentsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(commentEntity: CommentEntity)

    @Query("SELECT * FROM comments")
    suspend fun getAllComments(): List<CommentEntity>
    /**
     * Removes every comment whose postSyncId equals id. Not suspend, so it must run off the main
     * thread.
     */
    @Query("DELETE FROM comments WHERE id in ( Select id from comments where postSyncId = :id)")
    fun deleteCO(id: String)

}
