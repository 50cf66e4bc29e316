/*
 * Exposes the app config's schema list as LiveData, plus a map from each schema's id to that
 * schema. The map is rebuilt on every list emission, and a later schema wins on a duplicate id.
 */
package com.fenriria.ui.items

import android.app.Application
import androidx.lifecycle.map
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.di.BaseViewModel

class ItemsSchemasVM(val app: Application) : BaseViewModel(app){

    val state = appConfigManager.schemasListLiveData
    val schemaIdToSchemaMap = state.map { list: List<ItemsSchemasModel> -> list.associateBy { it.id } }
}
