package com.fenriria.offline

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PostCommentDao {


    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCO(postCommentEntity: PostCommentEntity)


    /**
     * A comment is identified by its commentId value.
     */
    @Transaction
    @Query("Delete from PostCommentEntity where commentId =:id")
    fun deleteCO(id: String)

    /**
     * Removes every stored comment for one item within a category.
     */
    @Transaction
    @Query("Delete from PostCommentEntity where category =:category and id =:itemId")
    fun deletePreviousComments(category: String, itemId: String)

    /**
     * Returns the item's comments by descending commentId (push keys grow with time); the caller
     * sorts them by date. Note that itemId comes before category here, the reverse of
     * deletePreviousComments.
     */
    @Transaction
    @Query("SELECT * FROM PostCommentEntity where category =:category and id =:itemId order by commentId DESC")
    fun getAllPostComments(itemId: String, category: String): LiveData<List<PostCommentEntity>>
}
