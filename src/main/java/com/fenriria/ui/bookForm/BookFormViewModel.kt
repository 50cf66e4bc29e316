/*
 * Holds form values keyed by field id in one LiveData map, which the three updateField overloads
 * replace with a new map on each call so observers see every change. Values come from single
 * edits, from raw field defaults, or from defaults run through FormTemplateHandler.
 */
package com.fenriria.ui.bookForm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenriria.database.models.BookFormField
import com.fenriria.utils.FormTemplateHandler
import timber.log.Timber

class BookFormViewModel : ViewModel(){
    val profileFieldsMap = MutableLiveData<Map<String, Any?>>(mapOf())

    fun updateField(id:String, fieldValue:Any){
        // orEmpty covers a null LiveData value, and `+` builds a new map that overwrites any
        // earlier value stored under id.
        val currentMap = profileFieldsMap.value.orEmpty()
        val updatedMap = currentMap + (id to fieldValue)
        profileFieldsMap.value = updatedMap
    }

    fun updateField(fields: List<BookFormField>){
        val currentMap = profileFieldsMap.value.orEmpty().toMutableMap()
        val toAdd = fields.associate {it.id to it.defaultValue}
        for (key in toAdd.keys){
            // Null defaults are skipped, so they never erase a value already held; a field whose
            // default is null keeps its existing entry.
            if (toAdd[key] != null)
                currentMap[key] = toAdd[key]
        }

        profileFieldsMap.value = currentMap
    }

    fun updateField(
        fields: List<BookFormField>,
        profileMap: Map<String, Any>,
        contextMap: Map<String, Any>,
        schemaMap: Map<String, Any>?
    ) {
        Timber.tag("321312312").e("Context Map: $contextMap")
        val formTemplateHandler = FormTemplateHandler(profileMap, contextMap, schemaMap)
        val currentMap = profileFieldsMap.value.orEmpty().toMutableMap()

        // Process each field
        fields.forEach { field ->
            // Make sure we have a default value, defaulting to an empty string if null
            val defaultValue = field.defaultValue?.toString() ?: ""
            // Unlike the single-list overload, every listed field is written here, replacing
            // whatever the map held for that id.
            val processedValue = formTemplateHandler.handleFormTemplate(defaultValue)

            // Use field.id as the key
            currentMap[field.id] = processedValue
        }

        // Assigning value goes through LiveData.setValue, which must run on the main thread.
        profileFieldsMap.value = currentMap
    }
}
