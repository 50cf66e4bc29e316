/*
 * Builds the items screen's data as LiveData. It loads the active finalized items for the
 * configured schema ids on the IO dispatcher and combines them with offline rows and schemas into
 * table-cell items. It then filters them by distance and by debounced search text, sorts them by
 * name or distance, and groups them according to the configured grouping. A change to the schema
 * ids or schemas reloads the items. A change to the filter, distance, search or grouping reruns
 * only the filtering step through switchMap. The UI changes state through the public
 * MutableLiveData fields and the two setter methods.
 */
package com.fenriria.ui.items

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.fenriria.database.NavigationTab
import com.fenriria.database.models.DistanceType
import com.fenriria.database.models.FilterType
import com.fenriria.di.BaseViewModel
import com.fenriria.utils.extensions.debounce
import com.zhuinden.livedatacombinetuplekt.combineTuple
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

class ItemsViewModel(private val app: Application) : BaseViewModel(app) {
    private val itemsListSchemaIds = appConfigManager.itemsListSchemaIds
    private val itemListGrouping = appConfigManager.itemListGrouping
    private val itemSchemas = appConfigManager.schemasListLiveData
    fun getApp(): Application {
        return app
    }

    /**
     * combineTuple emits whenever either source changes, and gives null for a source that has no
     * value yet, so the block below must handle nulls.
     */
    private val itemsList: LiveData<List<ItemFinalizedWithTableCell>> =
        combineTuple(itemsListSchemaIds, itemSchemas).switchMap { (listSchemaIds, schemas) ->
        liveData(context = Dispatchers.IO) {
            // Both values are null until the config manager first publishes them.
            if (listSchemaIds == null || schemas == null) { // not loaded initially
                emit(emptyList())
                return@liveData
            } else if (listSchemaIds.isEmpty()) { // nothing selected
                emit(emptyList())
                return@liveData
            }
            // Any exception from either DAO call or from building the cells is logged and turned
            // into an empty list, so observers still receive a value.
            try {
                val posts =
                    roomOfflineDatabase.finalizedDao().getAllActiveItemsList(listSchemaIds)
                val postFinalizedCells = getItemsWithTableCells(
                    posts,
                    roomOfflineDatabase.offlineDao().getAllItemsList(listSchemaIds),
                    schemas
                )
                emit(postFinalizedCells)
            } catch (e: Exception) {
                Timber.e(e, "Error getting items")
                emit(emptyList())
            }
        }
    }
    val schemas = appConfigManager.schemasListLiveData
    /**
     * If two schemas share an id, associate keeps the later one's name.
     */
    val schemaIdToNameMap: LiveData<Map<String, String?>> = schemas.map { list ->
        list.associate { it.id to it.name }
    }



    val filterState: MutableLiveData<FilterType> = MutableLiveData(FilterType.ByDistance)
    val distanceTypeState: MutableLiveData<DistanceType> = MutableLiveData(DistanceType.All)
    val search = MutableLiveData("")
    /**
     * The text is passed on only after 500 ms without a new value, and a null value becomes an
     * empty string.
     */
    val debouncedSearch = search.debounce(500L, viewModelScope).map { it ?: "" }

    // Filtered, sorted and grouped items
    val filteredPostData: LiveData<GroupedItemsState> =
        combineTuple(itemsList, filterState, distanceTypeState, debouncedSearch, itemListGrouping).switchMap { data ->
            liveData(Dispatchers.IO) {
                // filterState and distanceTypeState both start with non-null values, which the !!
                // calls below rely on.
                val (postList, filter, distanceType, searchQuery, grouping) = data
                val filteredPostList = filterData(
                    postList ?: emptyList(),
                    filter!!,
                    distanceType!!,
                    searchQuery ?: ""
                )

                // If no grouping has been configured yet, the items are grouped by schema.
                val groupingType = grouping ?: NavigationTab.GroupingType.BySchema
                when (groupingType) {
                    NavigationTab.GroupingType.BySchema -> {
                        // groupBy orders the categories by first appearance, so the category with
                        // the nearest or first-named item comes first, and each group keeps the
                        // sorted order.
                        val data = filteredPostList.groupBy { it.category }
                        emit(GroupedItemsState.BySchemaName(data))
                    }

                    NavigationTab.GroupingType.OneList -> {
                        emit(GroupedItemsState.OneList(filteredPostList))
                    }

                    NavigationTab.GroupingType.CollapsedIntoSections -> {
                        val data = filteredPostList.groupBy { it.category }.map { (key, value) ->
                            GroupSectionData(key, value)
                        }
                        emit(GroupedItemsState.CollapsedIntoSections(data))
                    }
                }

            }
        }


    /**
     * Filter the data by [DistanceType] and search text, sorted according to the [FilterType]
     */
    fun filterData(
        postList: List<ItemFinalizedWithTableCell>,
        filter: FilterType,
        distance: DistanceType,
        search: String
    ): List<ItemFinalizedWithTableCell> {
        // The distance limits are inclusive: under TenMi an item at 10 is kept and one at 10.5 is
        // dropped. Both filters run before the sort, and sortedBy keeps ties in their existing
        // order.
        return postList
            .filter { post ->
                when (distance) {
                    DistanceType.All -> true
                    DistanceType.TenMi -> post.distance <= 10
                    DistanceType.FiftyMi -> post.distance <= 50
                    DistanceType.HundredMi -> post.distance <= 100
                }
            }
            .filter { post ->
                post.searchable(search)
            }
            .let { list ->
                when (filter) {
                    FilterType.ByName -> list.sortedBy { it.firstLabel }
                    FilterType.ByDistance -> list.sortedBy { it.distance }
                }
            }
    }




    /**
     * Change the filter type
     */
    fun toggleFilterType() {
        // Any value other than ByName, including null, switches to ByName. Assigning value must
        // happen on the main thread.
        filterState.value =
            if (filterState.value == FilterType.ByName) FilterType.ByDistance else FilterType.ByName
    }


    /**
     * Change the distance type
     */
    fun changeDistanceType(distanceType: DistanceType) {
        // Assigning value must happen on the main thread; the change triggers a new run of
        // filteredPostData.
        distanceTypeState.value = distanceType
    }
}
