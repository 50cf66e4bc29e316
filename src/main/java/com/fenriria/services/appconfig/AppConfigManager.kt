/*
 * Fetches the app's remote configuration, caches each section in a key-value store, and exposes it
 * as StateFlow and LiveData streams. Construction clears the offline project table when no config
 * was ever saved and replays the cached config, library and user schema on a background executor.
 * It then calls the getConfig Firebase function with the last-updated time. handleAppConfig writes
 * each response section that carries new data to the store, Room or shared preferences, then
 * reloads the cache into the streams. Derived LiveData filter schemas and project metadata by ids
 * from the config's tabs, and a forever observer queues item downloads.
 */
package com.fenriria.services.appconfig

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.fenriria.App
import com.fenriria.app_database.AppDatabase
import com.fenriria.app_database.entities.FormEntity
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.database.Library
import com.fenriria.database.NavigationTab
import com.fenriria.database.splashImageUrl
import com.fenriria.database.models.AppConfig
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.models.UserSchemaModel
import com.fenriria.database.models.getImageLinks
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.services.AdsStore
import com.fenriria.services.ImageDownloader
import com.fenriria.services.ItemsDownloadManager
import com.fenriria.services.ItemsManager
import com.fenriria.services.appId
import com.fenriria.services.kv.KeyValueStore
import com.fenriria.workers.ImageDownloadingWorker
import com.zhuinden.livedatacombinetuplekt.combineTuple
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import timber.log.Timber
import kotlinx.coroutines.flow.Flow

/**
 * True only when the key exists, its value is a map, and that map's status is not no_change; a
 * non-map value or a no_change status is logged. Example: {"config": {"status": "no_change"}}
 * gives false, while {"config": {}} gives true.
 */
fun Map<String, *>.containsValidNewData(key: String): Boolean {
    val containsKey = containsKey(key)
    val containsValidValue = this[key] is Map<*, *>
    if (!containsValidValue)
        Timber.e("dataNotChangedForKey => $key: ${this[key]}")
    val dataNotChangedForKey = (this[key] as? Map<*, *>)?.get("status") == "no_change"
    if (dataNotChangedForKey)
        Timber.e("dataNotChangedForKey => $key: ${this[key]}")
    return containsKey && containsValidValue && !dataNotChangedForKey
}

/** Checks whether the map contains valid new data */
fun Map<*, *>.containsValidNewData(): Boolean {
    // Applied to each entry inside a section. Any status other than the exact string no_change
    // counts as new data, including a missing status.
    return this["status"] != "no_change"
}

fun CacheKey.writeText(text: String, store: KeyValueStore) {
    store.put(key, text)
}

fun CacheKey.readText(store: KeyValueStore) = store.get(key)

/**
 * schemasListFlow maps each emission of this flow into a fresh read of the saved schemas.
 */
fun CacheKey.getFlow(store: KeyValueStore): Flow<String?> {
    return store.getFlow(key)
}

/**
 * Construction starts work immediately: the init block reads caches and calls the server, so every
 * dependency passed here must be usable at that point.
 */
class AppConfigManager(
    private val app: App,
    private val appDatabase: AppDatabase,
    roomOfflineDatabase: RoomOfflineDatabase,
    private val itemsManager: ItemsManager,
    private val adsStore: AdsStore,
    private val itemsDownloadManager: ItemsDownloadManager,
    private val imageDownloader: ImageDownloader
) {

    private val keyValueStore by lazy { KeyValueStore(app.applicationContext, "config_store") }

    private val appContext = app.applicationContext

    private val _purchasesListLiveData = MutableLiveData<List<SubscriptionPurchaseEntity>>(emptyList())
    val purchasesListLiveData: LiveData<List<SubscriptionPurchaseEntity>> = _purchasesListLiveData

    /**
     * Cache replay and server-response handling are both submitted here and may overlap in time.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    // Use StateFlow for internal mutable state
    private val _appConfigFlow = MutableStateFlow<AppConfig?>(null)
    /**
     * Null until a cached or server config arrives; written by loadAndSetCachedAppConfig and
     * handleAppConfig.
     */
    val appConfigFlow: StateFlow<AppConfig?> = _appConfigFlow.asStateFlow()

    // Convert StateFlow to LiveData for UI consumption
    val appConfigLiveData: LiveData<AppConfig?> = _appConfigFlow.asLiveData()
        .distinctUntilChanged()

    // Public flow for UI components that need to observe changes
    val appShareFlow = appConfigFlow.map { config ->
        config?.let {
            // When the config leaves either field null, a default message or a store link built
            // from the package name fills it in; a null config maps to null.
            AppShareModel(
                it.appShareMessage ?: "Check out this amazing app!",
                it.appShareUrl ?: "https://play.google.com/store/apps/details?id=${app.packageName}"
            )
        }
    }


    private val _libraryLiveData = MutableLiveData<Library?>()
    /**
     * Observers see a new value only when it differs by equals from the last one, so reloading an
     * unchanged cache emits nothing.
     */
    val libraryLiveData: LiveData<Library?> = _libraryLiveData.distinctUntilChanged()

    private val _userSchemaModelLiveData = MutableLiveData<UserSchemaModel?>()
    val userSchemaModelLiveData: LiveData<UserSchemaModel?> = _userSchemaModelLiveData.distinctUntilChanged()


    /**
     * Re-reads and parses the saved schemas on every emission, and a parse failure yields an empty
     * list. Each read also goes through getSavedSchemas, which queues image caching.
     */
    private val schemasListFlow = SCHEMA_CONFIG_FILE_DIR.getFlow(keyValueStore).map {
        getSavedSchemas().getOrNull() ?: emptyList()
    }

    val schemasListLiveData: LiveData<List<ItemsSchemasModel>> = schemasListFlow.asLiveData()

    /**
     * Keeps only schemas whose id is listed by the first tab flagged isSearch. combineTuple
     * delivers nullable values, so with no config, no schemas or no search tab the result is
     * empty.
     */
    val searchTabSchemasLiveData = combineTuple(appConfigLiveData, schemasListLiveData)
        .map { (config, schemas) ->

            val itemSchemaIds =
                config?.tabs?.find { it.isSearch }?.itemSchemaIds.orEmpty()

            schemas.orEmpty().filter { itemSchemaIds.contains(it.id) }
        }

    private val allProjectsMetadata = appDatabase.projectMetadataDao().getProjectsListLiveData()

    /**
     * The same search-tab filter, applied to Room project metadata and matched against the tab's
     * projectIds.
     */
    val searchableProjectMetadataList = combineTuple(appConfigLiveData, allProjectsMetadata)
        .map { (config, cachedData) ->
            val projectIds = config?.tabs?.find { it.isSearch }?.projectIds.orEmpty()
            cachedData.orEmpty().filter { projectIds.contains(it.id) }
        }

    /**
     * Item schema ids of the first tab whose type is itemsList, with nulls removed; empty when
     * there is no such tab.
     */
    val itemsListSchemaIds = appConfigLiveData.map { config ->
        config?.tabs?.find { it.type == "itemsList" }?.itemSchemaIds.orEmpty().filterNotNull()
    }

    /**
     * Schemas referenced by any tab's itemSchemaIds; init hands this list to itemsDownloadManager.
     * It is empty until both schemas and config exist, and empty when no tab lists an id. Example:
     * tabs listing [a, b] and [b], with saved schemas a and c, give [a].
     */
    val downloadableSchema = combineTuple(
        schemasListLiveData.distinctUntilChanged(),
        appConfigLiveData.distinctUntilChanged()
    ).map { (schemas, config) ->
        if (schemas.isNullOrEmpty() || config == null) {
            return@map emptyList()
        }
        val allowedSchemaIds = mutableListOf<String>()
        config.tabs.forEach { tab ->
            allowedSchemaIds.addAll(tab.itemSchemaIds.orEmpty())
        }
        if (allowedSchemaIds.isNotEmpty()) {
            schemas.filter { allowedSchemaIds.contains(it.id) }
        } else
            emptyList()
    }

    /**
     * The first-run check reads the last-updated time before any server response can set it, so
     * the offline project table is wiped only when no config was ever saved.
     */
    init {
        if (isConfigFirstTime()) {
            // If first time, delete the data in items table
            roomOfflineDatabase.projectEntityDao().removeAll()
        }
        // Fetch cached locally stored data
        getCachedData()
        // Queue a task to fetch fresh copy from server
        loadFreshDataFromServer()

        // Registered without a lifecycle, so it stays active as long as downloadableSchema exists.
        // It enqueues on every non-empty change, including after each new config or schema write.
        downloadableSchema.observeForever { categories ->
            if (categories.isNotEmpty())
                itemsDownloadManager.enqueue(categories)
        }
    }

    /**
     * Falls back to BySchema when there is no config, no itemsList tab, or that tab has no
     * grouping type.
     */
    val itemListGrouping: LiveData<NavigationTab.GroupingType?> = appConfigLiveData.map { config ->
        config?.tabs?.find { it.type == "itemsList" }?.groupingType ?: NavigationTab.GroupingType.BySchema
    }

    //Shared Preference
    val sharedPref: SharedPreferences
        get() {
            // Fetched from the context on each access. The config timestamp and the splash image,
            // nav color and header image values all live in this appPrefs file.
            return appContext.getSharedPreferences("appPrefs", Context.MODE_PRIVATE)
        }

    /**
     * Zero means never set: isConfigFirstTime treats it as a first run, and the same value is sent
     * to the server as lastUpdated.
     */
    private val lastUpdatedConfigTime: Long
        get() = sharedPref.getLong(KEY_CONFIG_LAST_UPDATED_TIME, 0L)

    private fun isConfigFirstTime(): Boolean {
        return lastUpdatedConfigTime == 0L
    }

    private fun setConfigLastUpdatedTime(time: Long) {
        // commit = true blocks until the value reaches disk rather than writing in the background.
        sharedPref.edit(commit = true) {
            putLong(KEY_CONFIG_LAST_UPDATED_TIME, time)
        }
    }



    /**
     * Replays the three cached sections in one executor task, in order: config, library, user
     * schema. Each one posts its parsed value or null.
     */
    private fun getCachedData() {
        // Fetch and load cached data locally
        executor.execute {
            // AppConfig - Metadata
            loadAndSetCachedAppConfig()
            // Library
            loadCachedLibrary()
            // UserSchema
            loadCachedUserSchema()
        }
    }

    private fun loadCachedUserSchema() {
        // A missing key and an empty string both post null, as does a stored JSON object with no
        // entries.
        val data = USER_SCHEMA_DIR.readText(keyValueStore) ?: ""
        if (data.isNotEmpty()) {
            val userSchemaModelData = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
            if (userSchemaModelData.isNotEmpty()) {
                val userSchemaModel = UserSchemaModel.fromMap(userSchemaModelData)
                _userSchemaModelLiveData.postValue(userSchemaModel)
            } else {
                _userSchemaModelLiveData.postValue(null)
            }
        } else {
            _userSchemaModelLiveData.postValue(null)
        }
    }

    /**
     * Saved schemas form a JSON object whose values are schema objects; only map values are kept,
     * and each is built with ItemsSchemasModel.fromMap. A missing key gives an empty list. Invalid
     * JSON or a failing fromMap lands in the Result instead of throwing. Each successful parse
     * also queues the schemas' images for caching.
     */
    fun getSavedSchemas(): Result<List<ItemsSchemasModel>> {
        return runCatching {
            val schemas = SCHEMA_CONFIG_FILE_DIR.readText(keyValueStore)
            schemas?.let {
                val schemaMap = Gson().fromJson(it, Map::class.java).values.filterIsInstance<Map<String, Any?>>()
                val modelData = schemaMap.map { model -> ItemsSchemasModel.fromMap(model as Map<String, Any>) }
                cacheItemSchemasToOffline(modelData)
                modelData
            } ?: emptyList()
        }
    }


    private fun loadAndSetCachedAppConfig() {
        val appConfig = getCachedAppConfig()
        // update replaces the value outright, so a missing cache sets the flow to null.
        _appConfigFlow.update { appConfig }
    }

    /**
     * Returns null when nothing is cached; otherwise Gson binds the stored JSON to AppConfig, and
     * malformed JSON throws to the caller.
     */
    private fun getCachedAppConfig(): AppConfig? {
        val appConfigJson = APP_CONFIG_FILE_DIR.readText(keyValueStore)
        appConfigJson?.let {
            return Gson().fromJson(appConfigJson, AppConfig::class.java)
        } ?: return null
    }

    /**
     * Gathers the image links from all schemas and queues one download job for them. The work name
     * comes from the list's hashCode. KEEP leaves an unfinished job with the same link list in
     * place instead of adding another.
     */
    private fun cacheItemSchemasToOffline(schemaList: List<ItemsSchemasModel>) {
        val imageLinks = mutableListOf<String>()
        schemaList.map { imageLinks.addAll(it.getImageLinks()) }
        if (imageLinks.isEmpty())
            return

        val uniqueWorkString =
            "CacheSchemaImages-${imageLinks.hashCode()}"
        WorkManager.getInstance(app)
            .enqueueUniqueWork(
                uniqueWorkString,
                ExistingWorkPolicy.KEEP,
                ImageDownloadingWorker.getRequest(imageLinks.toList())
            )
    }


    /**
     * Sends the app id, platform, current user uid (null when signed out) and the last config
     * time, which is 0 until a config has been saved.
     */
    private fun loadFreshDataFromServer() {
        val loadFreshCopyFromServerParams = mapOf(
            "appId" to app.appId,
            "appVersion" to "3.5.42",
            "platform" to "android",
            "uid" to Firebase.auth.currentUser?.uid,
            "lastUpdated" to lastUpdatedConfigTime
        )
        Timber.e("loadFreshCopyFromServerParams: $loadFreshCopyFromServerParams | ${app.applicationContext.packageName}")
        val callable = Firebase.functions.getHttpsCallable("getConfig")
        val task = callable.call(loadFreshCopyFromServerParams)

        // Handling moves to the executor because handleAppConfig writes to Room and storage. The
        // full response is saved afterwards even if handleAppConfig threw partway through.
        task.addOnSuccessListener { configResult ->
            executor.execute {
                val data = configResult.data as Map<String, Any?>
                try {
                    handleAppConfig(data)
                } catch (e: Exception) {
                    Timber.tag("Errors").e(e, "loadFreshCopyFromServer: Error Handling Config $e")
                }
                // Save the Full Config
                val jsonString = JSONObject(data).toString()
                //Write full config JsonString to storage
                if (appContext != null) {
                    // The whole response is stored as-is under fullAppConfig, separate from the
                    // config section that handleAppConfig stores.
                    try {
                        FULL_APP_CONFIG_FILE_DIR.writeText(jsonString, keyValueStore)
                    } catch (e: Exception) {
                        Timber.e("loadFreshCopyFromServer: $e")
                    }
                }
            }
        }.addOnFailureListener {
            Timber.e("loadFreshCopyFromServer: $it")
        }
    }

    /**
     * Each top-level section is applied only when containsValidNewData(key) passes, and inside a
     * map-valued section each entry marked no_change is dropped. An exception in a section without
     * its own try block skips all later sections, and the caller logs it.
     */
    private fun handleAppConfig(data: Map<String, Any?>) {

        if (data.containsValidNewData("projectsMetadata")) {
            // Entries for which fromMap returns null are dropped before the batch insert.
            val projectsMetadata = (data["projectsMetadata"] as Map<String, Any?>)
                .values
                .filterIsInstance<Map<String, Any?>>()
                .filter { it.containsValidNewData() }
                .map { ProjectMetadataEntity.fromMap(it as Map<String, Any>) }
                .filterNotNull()
            appDatabase.projectMetadataDao().insertProjectMetadataList(projectsMetadata)
        }

        // Save App Config
        if (data.containsValidNewData("config")) {
            val appConfigMap = data["config"] as Map<String, Any?>
            // Round-trips the map through JSON so Gson can bind it to AppConfig.
            val appConfig = Gson().fromJson(Gson().toJson(appConfigMap), AppConfig::class.java)

            // The flow is updated before the write below, so observers get the new config even if
            // storage fails.
            _appConfigFlow.update { appConfig }

            try {
                val appConfigJsonString = JSONObject(appConfigMap).toString()
                //Write appConfig JsonString to storage
                APP_CONFIG_FILE_DIR.writeText(appConfigJsonString, keyValueStore)
                // Reloads what was just written, so the flow ends up holding the cached form.
                loadAndSetCachedAppConfig()
                // The timestamp is set only after the config write succeeds, so the next
                // lastUpdated sent refers to a config that is on disk.
                setConfigLastUpdatedTime(System.currentTimeMillis())
            } catch (e: Exception) {
                Timber.e("onDataChange: $e")
            }

            //Save App Splash Image
            val splashImageUrl = appConfig.tabs.splashImageUrl
            // The splash, nav color and header values are each saved only when non-null, so a
            // config lacking one keeps the previously saved preference.
            splashImageUrl?.let {
                sharedPref.edit(commit = true) {
                    putString("splashImageUrl", splashImageUrl)
                }
                imageDownloader.downloadImage(it)
            }

            //Save App Nav Color
            val navColor = appConfig.navColor
            navColor?.let {
                sharedPref.edit(commit = true) {
                    putString("navColor", it)
                }
            }

            //Save App Header Image
            val headerImg = appConfig.headerImageUrl
            headerImg?.let {
                sharedPref.edit(commit = true) {
                    putString("headerImageUrl", it)
                }
                imageDownloader.downloadImage(it)
            }
        }

        // Save Schemas
        if (data.containsValidNewData("itemSchemas")) {
            // Converts the section back to a JSON string so Gson can parse it inside the try block
            // below.
            val schemasMap = JSONObject(data["itemSchemas"] as Map<*, *>).toString()

            try {
                // Merge rule: saved schemas are indexed by id, each incoming schema replaces or
                // adds its id, and ids not in the response are kept. Example: saved {a, b} and
                // incoming {b', c} are written as {a, b', c}.
                val oldSchemasConfig: MutableMap<String, ItemsSchemasModel> = mutableMapOf()
                getSavedSchemas().getOrNull().orEmpty().forEach {
                    oldSchemasConfig.put(it.id, it)
                }

                val schemasData = Gson().fromJson(schemasMap, Map::class.java)
                val itemsSchemasConfig = schemasData.values
                    .filterIsInstance<Map<String, Any?>>()
                    .filter { it.containsValidNewData() }
                    .map { ItemsSchemasModel.fromMap(it as Map<String, Any>) }

                //Regenerate items from the downloaded schemas
                itemsManager.regenerateItems(itemsSchemasConfig)

                itemsSchemasConfig.forEach { itemsSchemasModel ->
                    oldSchemasConfig.put(itemsSchemasModel.id, itemsSchemasModel)
                }

                // Written as a JSON object keyed by schema id, the shape getSavedSchemas reads
                // back.
                val finalSchemas = Gson().toJson(oldSchemasConfig)
                //Write schemaList String to storage
                SCHEMA_CONFIG_FILE_DIR.writeText(finalSchemas, keyValueStore)

                //Queue Downloader Job for categories
                getCachedAppConfig()?.let { appConfig ->
                    val allowedSchemaIds = mutableListOf<String>()
                    // The cached config already holds this response's config section when that
                    // section was valid, because it is written earlier in this method.
                    appConfig.tabs.forEach { tab ->
                        allowedSchemaIds.addAll(tab.itemSchemaIds.orEmpty())
                    }

                    val uniqueAllowedSchemaIds = allowedSchemaIds.filterNotNull().distinct()
                    // Draws on the merged set, so schemas the server did not change are refreshed
                    // too, as long as some tab names them.
                    val downloadableSchemaList = oldSchemasConfig.values.filter { uniqueAllowedSchemaIds.contains(it.id) }
                    itemsDownloadManager.refreshCategoriesData(downloadableSchemaList, appConfig)
                }
            } catch (e: Exception) {
                Timber.e("onDataChange: $e")
            }
        }

        if (data.containsValidNewData("library")) {
            // library and userSchema follow one pattern: store the section as JSON, then reload it
            // from the cache into its LiveData.
            val library = JSONObject(data["library"] as Map<*, *>).toString()
            try {
                LIBRARY_FILE_DIR.writeText(library, keyValueStore)
                loadCachedLibrary()
            } catch (e: Exception) {
                Timber.e("onDataChange: $e")
            }
        }

        if (data.containsValidNewData("userSchema")) {
            val userSchema = JSONObject(data["userSchema"] as Map<*, *>).toString()
            try {
                USER_SCHEMA_DIR.writeText(userSchema, keyValueStore)
                loadCachedUserSchema()
            } catch (e: Exception) {
                Timber.e("onDataChange: $e")
            }
        }

        //Save subscriptions
        if (data.containsValidNewData("subscriptions")) {
            // Subscriptions are inserted one at a time, and entries marked no_change are not
            // inserted.
            val subscriptions = (data["subscriptions"] as Map<String, Any>)
                .values
                .filterIsInstance<Map<String, Any?>>()
                .filter { it.containsValidNewData() }
            subscriptions.forEach {
                val subscriptionEntity = SubscriptionEntity.fromMap(it as Map<String, Any>)
                appDatabase.subscriptionDao().insert(subscriptionEntity)
            }
        }

        if (data.containsValidNewData("forms")) {
            val formsList = mutableListOf<FormEntity>()
            // Forms are collected first and then inserted in one batch call.
            val formsMap = (data["forms"] as Map<String, Any>)
                .values
                .filterIsInstance<Map<String, Any?>>()
                .filter { it.containsValidNewData() }
            formsMap.forEach {
                val form = FormEntity.fromMap(it as Map<String, Any>)
                formsList.add(form)
            }
            appDatabase.formsDao().insertAll(formsList)
        }

        // Runs on every response. A missing, non-map or no_change ads section logs a Failure and
        // leaves the ads store unchanged.
        val resultMap = data.parseMapFromKey("ads")
        when (resultMap) {
            is MapParseResult.Success -> adsStore.updateAds(resultMap.map)
            is MapParseResult.Failure -> Timber.e("Error parsing ads map: ${resultMap.error}")
        }
    }

    private fun loadCachedLibrary() {
        // Uses the same empty-means-null rule as loadCachedUserSchema, but any non-empty object is
        // passed to Library.fromMap.
        val library = LIBRARY_FILE_DIR.readText(keyValueStore) ?: ""
        if (library.isNotEmpty()) {
            val libraryMap = Gson().fromJson(library, Map::class.java) as Map<String, Any?>
            val libraryData = Library.fromMap(libraryMap)
            _libraryLiveData.postValue(libraryData)
        } else {
            _libraryLiveData.postValue(null)
        }
    }

    /**
     * Entry names in the KeyValueStore; the last-updated constant is instead a key in the appPrefs
     * SharedPreferences file.
     */
    companion object {
        private val APP_CONFIG_FILE_DIR = CacheKey("appConfig")
        private val FULL_APP_CONFIG_FILE_DIR = CacheKey("fullAppConfig")
        private val SCHEMA_CONFIG_FILE_DIR = CacheKey("schema")
        private val LIBRARY_FILE_DIR = CacheKey("library")
        private val USER_SCHEMA_DIR = CacheKey("userSchema")
        private const val KEY_CONFIG_LAST_UPDATED_TIME = "key_LastUpdateSchemaTime"
    }

    fun setPurchasedProductsList(purchasedProducts: List<SubscriptionPurchaseEntity>) {
        // postValue accepts calls from any thread, and if several posts arrive before the main
        // thread runs, only the last list is delivered.
        _purchasesListLiveData.postValue(purchasedProducts)
    }
}
