/*
 * Backs the map screen. The app config selects the map tab's item schema IDs, and the matching
 * active items are read from the offline Room database on the IO dispatcher. Those items are
 * combined with the schema list and a user-edited exclusion list, then converted to PostDataMaps.
 * The user location is a center command that is set and later cleared.
 */
package com.fenriria.ui.map

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.fenriria.database.NavigationTab
import com.fenriria.database.TabType
import com.fenriria.di.BaseViewModel
import com.fenriria.offline.ItemFinalizedMaps
import com.zhuinden.livedatacombinetuplekt.combineTuple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

// Start of the last combine run, used for the timing log
private var startTime = 0L

class MapsViewModel(val app: Application) :
    BaseViewModel(app) {

    /**
     * Holds the pending center-on-location command; null means none is pending.
     */
    val userLocation = MutableLiveData<AppLatLng?>(null)

    /**
     * Uses the clustering config of the first Map tab. It stays null until the config flow emits,
     * and it is only collected once something subscribes.
     */
    val mapClusteringConfig: StateFlow<NavigationTab.ClusteringConfig?> = appConfigManager.appConfigFlow
        .map { config ->
            config?.tabs?.firstOrNull { it.tabType == TabType.Map }?.clusteringConfig
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    fun sendCenterLocationCommand(appLatLng: AppLatLng) {
        userLocation.value = appLatLng
    }

    fun clearCenterLocationCommand() {
        userLocation.value = null
    }

    private val dbHelper = appContainer.roomOfflineDatabase

    val state = appConfigManager.schemasListLiveData
    private val appConfigLiveData = appConfigManager.appConfigLiveData

    val excludedItemSchemaIdsLiveData = MutableLiveData<List<String>>(emptyList())

    /**
     * Each config emission starts a new IO query. An empty ID list or a failed query yields an
     * empty list.
     */
    val items: LiveData<List<ItemFinalizedMaps>> = appConfigLiveData.switchMap { configuration ->
        liveData(context = Dispatchers.IO) {
            val idList = configuration?.tabs?.firstOrNull { it.type == "map" }?.itemSchemaIds?.filterNotNull()
            if (!idList.isNullOrEmpty()) {
                try {
                    val list = dbHelper.finalizedDao().getAllActiveItemsListMap(idList)
                    emit(list)
                    // Returning here skips the empty-list fallback below, so a successful load
                    // emits once.
                    return@liveData
                } catch (e: Exception) {
                    Timber.e(e, "Error getting items on Map")
                }
            }
            emit(emptyList())
        }
    }

    /**
     * Runs again whenever the schemas, items or exclusions change. Identical tuples are skipped,
     * and switchMap drops the previous run's result.
     */
    val itemsList = combineTuple(state.distinctUntilChanged(), items, excludedItemSchemaIdsLiveData)
        .distinctUntilChanged().switchMap { (schemaModels, itemList, excludedIds) ->
            liveData<List<PostDataMaps>>(context = Dispatchers.IO) {
                if (schemaModels.isNullOrEmpty() || itemList.isNullOrEmpty()) {
                    emit(mutableListOf())
                } else {
                    startTime = System.currentTimeMillis()
                    val updatedItems = mutableListOf<PostDataMaps>()

                    // Drops items whose category appears in the excluded list.
                    val filteredItems = itemList.filter { excludedIds != null && !excludedIds.contains(it.category) }

                    // A lastUpdated value that doesn't parse as a number becomes 0.0.
                    val list = filteredItems.map { postAnnotationItem ->
                        PostDataMaps(
                            postAnnotationItem.firstLabel,
                            postAnnotationItem.iconUrl,
                            postAnnotationItem.category,
                            postAnnotationItem.lat,
                            postAnnotationItem.lng,
                            postAnnotationItem.lastUpdated.toDoubleOrNull() ?: 0.0,
                            postAnnotationItem.id,
                            postAnnotationItem.mapCalloutLabel
                        )
                    }
                    updatedItems.addAll(list)
                    // Integer division truncates, so 1500 ms logs as 1 second.
                    val seconds = (System.currentTimeMillis() - startTime) / 1000
                    Timber.tag("112233").d(": Ended Combining $seconds seconds")
                    emit(updatedItems)
                }
            }
        }

    /**
     * Toggling "a" in ["a"] gives [], while toggling "b" gives ["a", "b"]. Setting value requires
     * the main thread.
     */
    fun toggleExcludeItemSchemaId(itemSchemaId: String) {
        val currentList = excludedItemSchemaIdsLiveData.value ?: emptyList()
        val newList = if (currentList.contains(itemSchemaId)) {
            currentList.filter { it != itemSchemaId }
        } else {
            currentList + itemSchemaId
        }
        excludedItemSchemaIdsLiveData.value = newList
    }


}
