/*
 * Downloads item records per category from Firebase Realtime Database in pages and stores them in
 * the offline database. A loop started at construction runs on the IO dispatcher and takes blocks
 * from a synchronized, insertion-ordered queue. It waits 500 ms whenever the queue is empty or no
 * user is signed in. Each block is read in key order and saved, and a full page queues a follow-up
 * block from its last key. A separate refresh path reads by lastUpdated from the newest finalized
 * item and pages forward by relaunching itself.
 */
package com.fenriria.services

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.DOWNLOAD_ITEMS_LIMIT
import com.fenriria.database.models.AppConfig
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.offline.FinalizedItemDAO
import com.fenriria.offline.ItemHelper
import com.fenriria.offline.OfflineDAO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber
import java.util.Collections

class ItemsDownloadManager(
    val applicationContext: Context,
    val offlineDAO: OfflineDAO,
    val finalizedItemDAO: FinalizedItemDAO,
    val categoriesHelper: CategoriesHelper,
) {

    /**
     * SupervisorJob keeps a failed child coroutine from cancelling its siblings, so one failed
     * launch does not stop the polling loop.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The LinkedHashSet keeps first-in, first-out order and never holds two equal blocks at once.
     */
    private val queue = Collections.synchronizedSet(LinkedHashSet<ItemDownloadBlock>())

    private val currentTimeLiveData: MutableLiveData<Long> by lazy {
        MutableLiveData<Long>(System.currentTimeMillis())
    }

    init {
        startFetching()
    }

    private fun startFetching() {
        // Fetch data for any categories in the queue
        coroutineScope.launch(Dispatchers.IO) {
            // The loop has no exit and lives as long as coroutineScope.
            while (true) {
                val skipFetching = FirebaseAuth.getInstance().currentUser == null

                if (queue.isNotEmpty() && !skipFetching) {
                    // Taking first() and removing it under the set's own lock means two concurrent
                    // takers cannot get the same block.
                    val item = synchronized(queue) { queue.first().also { queue.remove(it) } }
                    // A category marked downloaded after it was queued is dropped here without a
                    // network read.
                    if (categoriesHelper.isCategoryDownloaded(item.itemSchema.id)) continue
                    fetchItems(item)
                } else {
                    Timber.e("Not fetching items for now | ${queue.size} | ${skipFetching.not()}")
                    delay(500)
                }
            }
        }
    }

    fun enqueue(itemSchemas: List<ItemsSchemasModel>) {
        itemSchemas
            .forEach {
                // Already-downloaded categories are filtered here, and the polling loop checks
                // again when it takes a block.
                if ( categoriesHelper.isCategoryDownloaded(it).not()) queue.add(ItemDownloadBlock(it))
            }
    }

    private suspend fun fetchItems(item: ItemDownloadBlock) {
        // Fetch items from the server
        // Save items to offline database
        val categoryId = item.itemSchema.id

        val query = FirebaseDatabase.getInstance().getReference("items").child(categoryId).orderByKey()
        // startAt is inclusive, so a follow-up page starts with the previous page's last child.
        // With a limit of 500, keys k1..k500 are followed by a page that begins at k500.
        val modifiedQuery = when (val lastValue = item.lastValue) {
            null -> query
            else -> query.startAt(lastValue)
        }

        try {
            val snapshot = modifiedQuery.limitToFirst(DOWNLOAD_ITEMS_LIMIT).get().await()
            // Save to offline database within coroutine scope
            saveSnapshotListToOfflineDatabase(snapshot, item.itemSchema)

        }catch (E: Exception) {
            // A failed batch is queued again and retried after the polling delay
            queue.add(item)
            delay(500)
        }
    }

    fun refreshCategoriesData( schemasToRefresh: List<ItemsSchemasModel>, config: AppConfig) {
        coroutineScope.launch {
            schemasToRefresh.forEach {
                refreshData( it, appConfig = config)
            }
        }
    }

    /**
     * Holds keys whose refresh has started, so a later refresh of the same key returns early until
     * a full page releases it.
     */
    private val categoriesRefreshed = mutableListOf<String>()
    private fun refreshData(itemSchemaModel: ItemsSchemasModel, appConfig: AppConfig) {
        // loginRequired is nullable, and only an explicit true enforces the signed-in,
        // non-anonymous check.
        if (appConfig.loginRequired == true) {
            val firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser == null) {
                Timber.e("refreshData: Skipping refresh because login is required and user is null")
                return
            }
            if(firebaseUser.isAnonymous) {
                Timber.e("refreshData: Skipping refresh because login is required and user is anonymous")
                return
            }
        }
        val key = itemSchemaModel.id
        if ( categoriesRefreshed.contains(key)) return
        Timber.e("refreshData called: $key")
        val latestFinalizedItem =
            finalizedItemDAO.getLatestItem(key) ?: return
        var milliseconds = 0L
        coroutineScope.launch(Dispatchers.IO) { // Ensure Firebase operations are on IO thread
            Firebase.database.reference.child("items/$key").orderByChild("lastUpdated")
                .let { ref ->
                    milliseconds = System.currentTimeMillis()

                    // lastUpdated is stored as text, and an unparseable value becomes 0.0, so the
                    // query starts from the beginning.
                    val firstValue = latestFinalizedItem.lastUpdated.toDoubleOrNull() ?: 0.0

                    val finalRef = ref.startAt(firstValue).also {
                        categoriesRefreshed.add(key)
                    }
                    // A failed read (offline, denied) leaves the stored items as they are.
                    val snapshot: DataSnapshot? =
                        try { finalRef.limitToFirst(DOWNLOAD_ITEMS_LIMIT).get().await() } catch (e: Exception) { null }
                    snapshot?.takeIf { it.exists() }?.let { ds ->
                        Timber.e("Fetching $key took ${(System.currentTimeMillis() - milliseconds) / 1000} seconds")
                        saveSnapshotListToOfflineDatabase(ds, itemSchemaModel) {
                            // Exactly 500 children means the page was full, so more items may
                            // follow, unless all of them share the start value; the next page
                            // continues this refresh, so the key is released for it.
                            if (ds.childrenCount.toInt() == DOWNLOAD_ITEMS_LIMIT && ds.children.last().child("lastUpdated").value.toString().toDoubleOrNull() != firstValue) {
                                categoriesRefreshed.remove(key)
                                coroutineScope.launch { refreshData( itemSchemaModel = itemSchemaModel, appConfig = appConfig) }
                            }
                            Timber.e("Storing in database $key took ${(System.currentTimeMillis() - milliseconds) / 1000} seconds")
                        }

                    }
                }
        }
    }

    /**
     * Converts and stores the page through ItemHelper, then runs the callback before updating the
     * download status. An empty snapshot marks the category downloaded. With a limit of 500, a
     * page of exactly 500 children queues a block from its last key, and a page of 499 marks the
     * category done. Refresh pages pass through here too, so they can also queue follow-up blocks.
     */
    suspend fun saveSnapshotListToOfflineDatabase( snapshot: DataSnapshot, itemSchemaModel: ItemsSchemasModel, onSaveToOfflineComplete: ( () -> Unit)? = null) {
        ItemHelper.convertSnapshotToDTOListCO(applicationContext, snapshot, offlineDAO, finalizedItemDAO, itemSchemaModel)
        onSaveToOfflineComplete?.invoke()

        if (!snapshot.exists()) {
            // No more items to fetch, update the download status
            categoriesHelper.addDownloadedCategory(itemSchemaModel)
            return

        } else {
            // More items to fetch, continue fetching
            if (snapshot.childrenCount.toInt() == DOWNLOAD_ITEMS_LIMIT) {
                // When no user is signed in, nothing is queued and the category stays unmarked, so
                // its download resumes only through a later enqueue.
                if (FirebaseAuth.getInstance().currentUser != null) {
                    val lastKey = snapshot.children.last().key
                    queue.add(ItemDownloadBlock(itemSchemaModel, lastKey))
                }
            } else {
                categoriesHelper.addDownloadedCategory(itemSchemaModel)
            }

        }

        // This is reached only for a non-empty snapshot, and postValue hands the timestamp to the
        // main thread.
        currentTimeLiveData.postValue(System.currentTimeMillis())
    }

}
