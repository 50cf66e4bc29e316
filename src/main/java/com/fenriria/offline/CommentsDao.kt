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
     * Removes the comment with this id. Not suspend, so it must run off the main thread.
     */
    @Query("DELETE FROM comments WHERE id = :id")
    fun deleteCO(id: String)

}
