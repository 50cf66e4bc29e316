/*
 * Runs a search screen: the query lives in SavedStateHandle and is debounced, and queries shorter
 * than two characters become null. Two LiveData results are built from it. One holds active items
 * grouped by category and the other holds projects with matching sections. Each result is rebuilt
 * on Dispatchers.IO through switchMap whenever the query or its config source changes. Item
 * lookups share a cached list held in mutable fields, and that list is reused across searches.
 */
package com.fenriria.ui.search

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.fenriria.App
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.di.BaseViewModel
import com.fenriria.offline.ItemFinalized
import com.fenriria.utils.extensions.debounce
import com.zhuinden.livedatacombinetuplekt.combineTuple
import kotlinx.coroutines.Dispatchers

class SearchViewModel(application: Application, private val savedStateHandle: SavedStateHandle) : BaseViewModel(application){
    private val dbHelper = (application as App).dbHelper
    private val searchTabSchemas = appConfigManager.searchTabSchemasLiveData
    private val searchableProjects = appConfigManager.searchableProjectMetadataList
    /**
     * Maps each search schema id to its display name, falling back to the id itself when the name
     * is null.
     */
    private val schemaIdToNameMap = searchTabSchemas.map { schemaModels->
        schemaModels.associate { it.id to (it.name ?: it.id) }
    }

    // Active items loaded from the database, reused while non-empty and for the same categories
    private var mItemsList: List<ItemFinalized>? = null
    private var mItemsCategories: List<String>? = null
    val searchString = savedStateHandle.getLiveData("searchString", "")
    // Debounced search text; shorter than two characters becomes null
    private val originalSearch = searchString
        .distinctUntilChanged()
        .debounce(250L, viewModelScope)
        .map { if(it.length < 2) null else it }
        .distinctUntilChanged()
    /**
     * combineTuple re-emits when any source changes, and switchMap drops the previous liveData
     * block, so only the newest query's result reaches observers.
     */
    val items = combineTuple(originalSearch, schemaIdToNameMap, searchTabSchemas)
        .switchMap {
            liveData(Dispatchers.IO){
                val (search, schemaIdTNameMap, searchSchemas) = it
                emit(if (search == null) emptyList() else getItemFinalized(search, schemaIdTNameMap, searchSchemas))
            }
        }
    val bookSections = combineTuple(originalSearch, searchableProjects)
        .switchMap{
            liveData(Dispatchers.IO){
                val (search, projectMetadata) = it
                // A null project list is searched as if it were empty.
                emit(if (search == null) emptyList() else getBookSectionModels(search, projectMetadata?: emptyList()))
            }
        }

    fun setSearch(search: String){
        searchString.value = search
    }

    internal fun getItemFinalized(
        search: String,
        schemaIdTNameMap: Map<String, String>?,
        searchSchemas: List<ItemsSchemasModel>?
    ): List<CategoryAndItems> {
        // Duplicate ids collapse but order is kept, so the same ids in a different order miss the
        // cache and reload from the database.
        val categories = searchSchemas?.map { it.id }?.distinct() ?: listOf()
        // A non-empty active-item list is cached and reused for later searches of the same
        // categories. An empty result is not cached, so the database is queried again next time.
        val finalizedList = mItemsList?.takeIf { it.isNotEmpty() && mItemsCategories == categories } ?: { dbHelper.finalizedDao().getAllItemsList(categories).filter { it.activeItem }
            .apply { mItemsList = this; mItemsCategories = categories } }.invoke()

        // Groups keep first-seen category order, and a category with no schema name is labelled
        // with its raw key.
        return finalizedList
            .filter { it.searchable(search) }
            .groupBy { it.category }
            .map { CategoryAndItems(it.key, schemaIdTNameMap?.get(it.key) ?: it.key, it.value) }
            .filter { it.items.isNotEmpty() }
    }

    internal fun getBookSectionModels(
        searchString: String,
        projectMetadataEntities: List<ProjectMetadataEntity>
    ) = projectMetadataEntities
        .asSequence()
        .mapNotNull { project ->
            val filteredSections = project.fileAndUrlSectionsMetadata.filter {
                it.searchable(searchString)
            }
            // A case-insensitive title match keeps the project even when no section matches.
            // Otherwise a project survives only with at least one matching section, so a title
            // miss with zero matching sections is dropped.
            if(project.title.contains(searchString, true)){
                project.copy(sectionsMetadata = filteredSections)
            }
            else {
                project.copy(sectionsMetadata = filteredSections).run {
                    if(sectionsMetadata.isNotEmpty()) this else null
                }
            }
        }.map { 
            BookSectionModel(it, it.sectionsMetadata)
        }.toList()

    override fun onCleared() {
        // Stores the latest query so a recreated view model starts from it.
        savedStateHandle["searchString"] = searchString.value
        super.onCleared()
    }

}
