/*
 * Room access to stored forms: bulk or single upserts, and LiveData reads of one form or of all
 * forms.
 */
package com.fenriria.app_database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenriria.app_database.entities.FormEntity

@Dao
interface FormsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(forms: List<FormEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(form: FormEntity)

    /**
     * Emits null while no form has this id, and emits again when that row is inserted or replaced.
     */
    @Query("SELECT * FROM FormEntity WHERE id = :id")
    fun getForm(id: String): LiveData<FormEntity?>

    /**
     * Every stored form, as the given FormsDao_Impl reads them.
     */
    @Query("SELECT * FROM FormEntity")
    fun getAllLiveData(): LiveData<List<FormEntity>>
}
