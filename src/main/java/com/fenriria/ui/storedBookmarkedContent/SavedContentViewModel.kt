package com.fenriria.ui.storedBookmarkedContent

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.fenriria.App
import com.fenriria.database.models.BookModel
import com.fenriria.database.models.FileObj
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.di.BaseViewModel
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.ui.items.BookmarkItem
import com.fenriria.ui.items.ItemFinalizedWithTableCell
import com.fenriria.ui.items.getItemsWithTableCells
import com.fenriria.ui.projects.FileObjDao
import com.fenriria.offline.ProjectEntityDao
import com.zhuinden.livedatacombinetuplekt.combineTuple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Exposes bookmarked items grouped by category, plus stored and bookmarked files grouped by their
 * project title.
 */
class SavedContentViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Throws ClassCastException unless the running Application is App.
     */
    val dbHelper: RoomOfflineDatabase = (app as App).dbHelper

    // --- Data Sources ---
    private val itemsList: LiveData<List<ItemFinalizedWithTableCell>>
    private val itemsListSchemaIds: LiveData<List<String>>
    private val bookmarkedItemsLiveData: LiveData<List<BookmarkItem>>
    private val itemSchemas: LiveData<List<ItemsSchemasModel>>

    val filteredPostData: LiveData<Map<String, List<Pair<BookmarkItem, ItemFinalizedWithTableCell>>>>

    val schemaIdToNameMap: LiveData<Map<String, String>>

    private val fileObjDao: FileObjDao
    private val projectEntityDao: ProjectEntityDao
    private val allProjects: LiveData<List<BookModel?>>
    private val storedFileObjsData: LiveData<List<FileObj>>
    private val bookmarkedFileObjData: LiveData<List<FileObj>>
    private val storedFileObjs: LiveData<List<FileObjWithBookInfo>>
    private val bookmarkedFileObjs: LiveData<List<FileObjWithBookInfo>>
    val storedGroupedData: LiveData<Map<String, List<FileObjWithBookInfo>>>
    val bookmarkedGroupedData: LiveData<Map<String, List<FileObjWithBookInfo>>>

    init {
        // Initialize the bookmark store from the app container
        bookmarkedItemsLiveData = appContainer.itemsBookmarkStore.items.asLiveData(viewModelScope.coroutineContext)

        // Schema ids and schemas from the app config
        itemsListSchemaIds = appConfigManager.itemsListSchemaIds
        itemSchemas = appConfigManager.schemasListLiveData

        // Combine the LiveData from AppConfigManager
        itemsList = combineTuple(itemsListSchemaIds, itemSchemas).switchMap { (schemaIds, schemas) ->
            liveData(context = Dispatchers.IO) {
                // Safely unwrap all required lists
                if (schemaIds == null || schemas == null) {
                    // combineTuple emits nulls until both sources have a value, so an empty list
                    // is shown until then.
                    emit(listOf())
                    return@liveData
                }
                // No schema ids means nothing can match, so the database is not queried.
                if (schemaIds.isEmpty()) {
                    emit(listOf())
                    return@liveData
                }

                // Any database or mapping failure is logged and becomes an empty list, so
                // observers never see an error.
                try {
                    val fetchedItemsFinalizedData = roomOfflineDatabase.finalizedDao().getAllActiveItemsList(schemaIds)
                    val fetchedItemsOfflineData = roomOfflineDatabase.offlineDao().getAllItemsList(schemaIds)
                    val itemsWithTableCells = getItemsWithTableCells(fetchedItemsFinalizedData, fetchedItemsOfflineData, schemas)
                    emit(itemsWithTableCells)
                } catch (e: Exception) {
                    Timber.e(e, "Error getting items")
                    emit(listOf())
                }
            }
        }

        // Pair the items with their bookmarks, grouped by category
        filteredPostData = combineTuple(itemsList, bookmarkedItemsLiveData, itemSchemas).switchMap { (posts, bookmarks, schemas) ->
            liveData(context = Dispatchers.IO) {

                // An item stays only if its schema allows bookmarking and a bookmark matches both
                // its id and its category, so items without a bookmark are dropped here.
                val finalPairs = posts?.filter { !isBookmarkingDisabled(schemas, it) }?.mapNotNull { post ->
                    val foundBookmark = bookmarks?.firstOrNull { bookmark ->
                        bookmark.id == post.id && bookmark.category == post.category
                    }
                    // If we found the bookmark, create a Pair. Otherwise, return null.
                    foundBookmark?.let { Pair(it, post) }
                } ?: emptyList()

                // Group the data AFTER the filtering is complete.
                val groupedData = finalPairs.groupBy { pair ->
                    pair.first.category
                }

                // Keys are the bookmark's category, which equals the item's category because of
                // the match above.
                emit(groupedData)
            }
        }
        // With duplicate schema ids, associate keeps the last schema's name.
        schemaIdToNameMap = appConfigManager.schemasListLiveData.map { schemas ->
            schemas.associate { it.id to (it.name ?: it.id) }
        }
        fileObjDao = dbHelper.fileObjDao()
        projectEntityDao = dbHelper.projectEntityDao()

        // Project entries may map to null, which is why the list holds nullable books.
        allProjects = projectEntityDao.getListFlow()
            .asLiveData(viewModelScope.coroutineContext)
            .map { projectEntities -> projectEntities.map { it.toBookModel() } }
        // Get the raw list of FileObjs from the database.
        // This LiveData object is the single source of truth from the database.
        storedFileObjsData = fileObjDao.getAllStoredFileObjs()
        bookmarkedFileObjData = fileObjDao.getAllBookmarkedFileObjs()

        // Combine the fetched FileObjs with the list of all projects.
        storedFileObjs = combineTuple(storedFileObjsData, allProjects).map { (fileObjsList, booksList) ->
            // This map transformation happens safely inside the LiveData flow.
            if (fileObjsList != null && booksList != null) {
                fileObjsList.map { fileObj ->
                    // Find the first project that has the fileObj as a child.
                    val parentProject = booksList.firstOrNull { it?.hasChild(fileObj.id) == true }
                    // A file with no parent project gets an empty id and title, so it is grouped
                    // under the empty-string key.
                    FileObjWithBookInfo(
                        parentProject?.id ?: "",
                        parentProject?.title ?: "",
                        fileObj
                    )
                }
            } else {
                // Until both the file list and the projects have emitted, no files are shown.
                emptyList()
            }
        }

        // Combine the fetched FileObjs with the list of all projects.
        bookmarkedFileObjs = combineTuple(bookmarkedFileObjData, allProjects).map { (fileObjsList, booksList) ->
            // This map transformation happens safely inside the LiveData flow.
            if (fileObjsList != null && booksList != null) {
                fileObjsList.map { fileObj ->
                    // Find the first project that has the fileObj as a child.
                    val parentProject = booksList.firstOrNull { it?.hasChild(fileObj.id) == true }
                    FileObjWithBookInfo(
                        parentProject?.id ?: "",
                        parentProject?.title ?: "",
                        fileObj
                    )
                }
            } else {
                emptyList()
            }
        }

        // Group the combined list by the book title.
        storedGroupedData = storedFileObjs.map { combinedList ->
            combinedList.groupBy { it.projectName }
        }

        // Group the combined list by the book title.
        bookmarkedGroupedData = bookmarkedFileObjs.map { combinedList ->
            combinedList.groupBy { it.projectName }
        }
    }

    fun clearAllStoredContent() {
        viewModelScope.launch {
            // Runs on viewModelScope, so the delete is cancelled if the ViewModel is cleared
            // first.
            fileObjDao.deleteAllStoredContent()
        }
    }

    fun clearAllBookmarkedContent() {
        // If deleting the rows throws, the coroutine stops before the bookmark store is cleared.
        viewModelScope.launch {
            fileObjDao.deleteAllBookmarkedContent()
            appContainer.itemsBookmarkStore.clearBookmarks()
        }
    }

    private fun isBookmarkingDisabled(schemas: List<ItemsSchemasModel>?, item: ItemFinalizedWithTableCell): Boolean {
        // Only an explicit false flag hides an item; a missing schema, missing user interactions
        // or null flag keeps it.
        if (schemas == null) return false // Default to enabled if schemas haven't loaded

        // Find the schema that corresponds to the item's category
        val correspondingSchema = schemas.firstOrNull { it.id == item.category }

        // Check the flag in the found schema
        // The value is true if it needs to be filtered OUT.
        return correspondingSchema?.userInteractions?.bookmarkEnabled == false
    }
}
