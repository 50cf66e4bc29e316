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
     * The LiveData emits null while no form has this id.
     */
    @Query("SELECT * FROM Forms WHERE recordId = :id")
    fun getForm(id: String): LiveData<FormEntity?>

    /**
     * SQLite has no boolean type. TRUE equals 1, which is how Room stores Boolean columns.
     */
    @Query("SELECT * FROM Forms WHERE masterFormType = TRUE")
    fun getAllLiveData(): LiveData<List<FormEntity>>
}
