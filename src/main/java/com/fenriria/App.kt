/*
 * Acts as the process-wide hub: it holds services taken lazily from AppContainer and wires them
 * together in onCreate. onCreate sets up lifecycle event tracking, a repeating WorkManager flush
 * of tracked events, a Play Billing client, connectivity tracking into internetOn, and a chained
 * uncaught-exception logger. Billing callbacks feed three paths: failure and cancel tracking
 * against locally stored subscriptions, a Firebase purchase update, and acknowledgement with a
 * receipt save. Category items are paged from Realtime Database into the Room offline store by
 * fetchItemsPage and saveSnapshotListToOfflineDatabase, which call each other until a short page
 * marks the category downloaded. billingClient is lateinit and assigned in onCreate, so any
 * purchase method must run after onCreate.
 */
package com.fenriria

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import androidx.work.WorkManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.core.AppLifecycleTracker
import com.fenriria.core.logging.InMemoryLogging
import com.fenriria.database.CloudFunctionHandler
import com.fenriria.database.models.ContentModel
import com.fenriria.database.models.ItemsSchemasModel
import com.fenriria.database.utils.CrashlyticsHelper
import com.fenriria.di.AppContainer
import com.fenriria.offline.ContentModelEntity
import com.fenriria.offline.ItemHelper
import com.fenriria.offline.RoomOfflineDatabase
import com.fenriria.services.CategoriesHelper
import com.fenriria.services.CommentService
import com.fenriria.services.CurrentUserManager
import com.fenriria.services.PurchaseVerifier
import com.fenriria.services.SubscriptionPrefsManager
import com.fenriria.services.appconfig.AppConfigManager
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.services.event_tracking.InAppSubscriptionEvent
import com.fenriria.ui.projects.isNetworkAvailable
import com.fenriria.workers.EventFlushingWorker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Also receives Firebase auth changes through onAuthStateChanged and supplies WorkManager's
 * configuration itself.
 */
class App : Application() , FirebaseAuth.AuthStateListener, Configuration.Provider {

    // WorkManager starts on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        // Casts the application context, so it throws ClassCastException if the process's
        // Application is not App.
        fun of(context: Context): App {
            return context.applicationContext as App
        }
        // Shared across the process through the companion, not per instance.
        val subscriptionLoading = MutableLiveData<Boolean>(false) // Default to not loading
    }

    /**
     * Built on first access; userProfileState below reads it during construction, so the container
     * exists before onCreate starts.
     */
    val appContainer: AppContainer by lazy {
        AppContainer(this)
    }

 val cloudFunctionHandler: CloudFunctionHandler by lazy {
        appContainer.cloudFunctionHandler
    }
    val eventTrackingManager: EventTrackingManager by lazy {
        appContainer.eventTrackingManager
    }

    private val subscriptionManager: SubscriptionPrefsManager by lazy {
        appContainer.subscriptionPrefsManager
    }

    public val purchaseVerifier: PurchaseVerifier by lazy {
        PurchaseVerifier(applicationContext)
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; work launched
     * without a dispatcher runs on Main.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun updatePurchases(
        purchases: List<SubscriptionPurchaseEntity>
    ) {
        // Keeps only purchases whose expirationDate (epoch millis) is strictly in the future; an
        // entry expiring exactly now is dropped.
        val activePurchases = purchases.filter { System.currentTimeMillis() < it.expirationDate }
        subscriptionManager.savePurchasedBookIds(activePurchases)
    }

    var map: Map<String, ItemsSchemasModel> = emptyMap()


    val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences("default", Context.MODE_PRIVATE)
    }

    private val commentService: CommentService by lazy {
        appContainer.commentsService
    }

    private val appConfigManager: AppConfigManager by lazy {
        appContainer.appConfigManager
    }



    /**
     * Initialized eagerly as part of App's constructor, not lazily like the other services.
     */
    val userProfileState : LiveData<Map<String,Any>> = appContainer.userProfileManager.userProfileState

    /**
     * Keys of the form "category-lastKey" for pages already requested, e.g. "news-null" for a
     * first page, so each page is fetched at most once per process.
     */
    private val doneCategories = mutableListOf<String>()
    val dbHelper: RoomOfflineDatabase by lazy {
        appContainer.roomOfflineDatabase
    }

    private val categoriesHelper: CategoriesHelper by lazy {
        appContainer.categoriesHelper
    }

    /**
     * Re-posted with the current time after each saved page that had data.
     */
    private val currentTimeLiveData: MutableLiveData<Long> by lazy {
        MutableLiveData(System.currentTimeMillis())
    }

    /**
     * Read fresh on each access; empty until app config has loaded schemas, and getItems fetches
     * nothing while it is empty.
     */
    val itemSchemasList: List<ItemsSchemasModel>
        get() = appConfigManager.schemasListLiveData.value ?: emptyList()
    /**
     * Starts as true until a network callback or the startup check in onCreate changes it.
     */
    val internetOn: MutableLiveData<Boolean> = MutableLiveData(true)

    /**
     * postValue is used because ConnectivityManager delivers these callbacks off the main thread.
     */
    val networkListener: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            internetOn.postValue(true)
        }

        override fun onLost(network: Network) {
            internetOn.postValue(false)
        }
    }
      override fun onCreate() {
        super.onCreate()
        // FirebaseInitProvider has done this already wherever the manifest's providers start first.
        com.google.firebase.FirebaseApp.initializeApp(this)
          // Feeds the debug logs screen.
          Timber.plant(InMemoryLogging())
          // Routes launch, foreground and background transitions to the matching tracking calls.
          AppLifecycleTracker(
              this,
              onAppLaunch = {
                  eventTrackingManager.trackAppOpened()
              },
              onAppForeground = {
                  eventTrackingManager.trackAppBroughtToForeground()
              },
              onAppBackground = {
                  eventTrackingManager.trackAppBroughtToBackground()
              }
          )
          // Enqueues a flush request every minute for as long as applicationScope is active, which
          // is the life of the process since the scope is never cancelled here.
          applicationScope.launch {
              while (isActive) {
                  val workRequest = EventFlushingWorker.request
                  val workManager = WorkManager.getInstance(applicationContext)
                  workManager.enqueue(workRequest)
                  delay(1.minutes) // async sleep — yields thread
              }
          }
         cloudFunctionHandler.sendCachedCallsWithWorker()
         // Every purchase update passes through this listener: failure tracking first, then the
         // Firebase update, then acknowledgement.
         billingClient =
             BillingClient.newBuilder(applicationContext)
                 .setListener { billingResult, purchases ->
                     val productIntoList =  purchases?.map { purchase -> purchase.products  }?.flatten() ?: emptyList()
                     // A null purchase list gives an empty product list, so no subscription
                     // matches and nothing is tracked.
                     trackSubscriptionFailedEventsIfAny(productIntoList, billingResult)
                     if (purchases != null) {
                         // handleLoading is true here so the purchase update can drive
                         // subscriptionLoading.
                         updatePurchasesOnFirebase(purchases,null, handleLoading = true)
                     }
                     sendPurchaseDetailsToBackend(purchases)
                 }
                 .enablePendingPurchases(
                 )
                 .build()
        // Purchases are queried only after a successful setup; a disconnect is only logged and no
        // reconnect is attempted here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    applicationScope.launch {
                        fetchPurchases()
                    }

                }
            }
            override fun onBillingServiceDisconnected() {
                Timber.e("onBillingServiceDisconnected: Failed to connect to service")
            }
        })

        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On N and later the callback follows the default network, and the immediate check sets
        // internetOn without waiting for a callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkListener);
            val connected = isNetworkAvailable(applicationContext)
            internetOn.postValue(connected)
        } else {
            // Before N, a request with default capabilities is registered, so onLost reports any
            // matching network being lost.
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().build(), networkListener
            );
        }

        // Refreshes bookmarked content in the background from the ids stored in shared
        // preferences.
        updateBookmarkBookContent()

        // The earlier default handler is captured once so the new one can chain to it.
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        }
        if (uncaughtExceptionHandler  == null) {
            // Logs the throwable through Timber, which feeds InMemoryLogging, before passing it to
            // the captured handler so normal crash handling still runs.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
                throwable.printStackTrace()
                Timber.tag("Uncaught").e(throwable, "Uncaught Exception")
                defaultHandler?.uncaughtException(thread, throwable)
            }

            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler)
        }
          // Firebase also invokes this listener once with the current state right after
          // registration, so onAuthStateChanged runs at startup.
          Firebase.auth.addAuthStateListener(this)
    }


    /**
     * Walks every project's access controls and their subscription options, and tracks an event
     * for each option whose stored product identifiers include a billed product.
     */
    private fun trackSubscriptionFailedEventsIfAny(
        productIds: List<String>,
        billingResult: BillingResult
    ) {
        // Any subscription purchase failed
        applicationScope.launch {
            val  books = withContext(Dispatchers.IO) {
               // The project list is read on IO; the loop below runs back on Main.
               appContainer.appDatabase.projectMetadataDao().getProjectsList()
            }
            books.forEach {
            val book = it.toBookModel()
             // A project that does not convert to a book model contributes an empty map and is
             // skipped.
             val accessControlMap = book?.getAccessControlMap() ?: emptyMap()
                accessControlMap.forEach { (_, control) ->
                    control.subscriptionOptionsList.forEach { subId ->
                        val subEntity = appContainer.appDatabase.subscriptionDao()
                            .getSubscriptionEntityById(subId)
                        if (subEntity != null) {
                            val subscriptionProductId = subEntity.productIdentifiers
                            // This return@forEach only moves on to the next subscription option,
                            // as a continue would.
                            if (subscriptionProductId.isEmpty()) return@forEach
                            // Example: billed products ["p1"] and an entity whose
                            // productIdentifiers contain "p1" count as a match for that option's
                            // subId.
                            val isSubscriptionIncluded = productIds.any { productId -> subscriptionProductId.contains(productId) }
                            if (isSubscriptionIncluded) {
                                // OK tracks nothing, USER_CANCELED tracks a cancel, and any other
                                // code tracks a failure; a subscription listed under several
                                // projects or controls is tracked once per listing.
                                when (billingResult.responseCode) {
                                    BillingClient.BillingResponseCode.OK
                                        -> {
                                        // Do Nothing in this is not an error
                                    }
                                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                                        eventTrackingManager.trackSubscriptionEvent(
                                            InAppSubscriptionEvent.SubscriptionCancelled(subId)
                                        )
                                    }

                                    else -> {
                                        eventTrackingManager.trackSubscriptionEvent(
                                            InAppSubscriptionEvent.SubscriptionFailed(subId)
                                        )
                                    }
                                }
                                return@forEach
                            }
                        }
                    }

                }


            }
        }
    }

    /**
     * Acknowledges each purchase that is unacknowledged and in purchaseState 1
     * (Purchase.PurchaseState.PURCHASED); pending and already-acknowledged purchases are skipped.
     */
    private fun sendPurchaseDetailsToBackend(purchases: List<Purchase>?) {
        // Send purchase details to backend here
        purchases?.forEach { purchase ->
            if (!purchase.isAcknowledged && purchase.purchaseState == 1) {

               val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // Runs asynchronously once Play answers the acknowledgement request, whatever its
                // response code.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    val uid = Firebase.auth.currentUser?.uid
                    // A record is written under users/<uid>/billingAcknowledgements with a push
                    // key only when someone is signed in, and is written for failed
                    // acknowledgements too.
                    if (uid != null) {
                        val ref = Firebase.database.reference
                        ref.child("users").child(uid).child("billingAcknowledgements").push()
                            .setValue(
                                mapOf(
                                    "products" to purchase.products,
                                    "purchaseTime" to purchase.purchaseTime,
                                    "acknowledged" to purchase.isAcknowledged,
                                    "autorenewing" to purchase.isAutoRenewing,
                                    "originalJson" to purchase.originalJson,
                                    "developerPayload" to purchase.developerPayload,
                                    "accountIdentifiers" to purchase.accountIdentifiers,
                                    "responseCode" to billingResult.responseCode,
                                    "debugMessage" to billingResult.debugMessage
                                )
                            )
                    }
                    // The receipt is saved only for a successful acknowledgement, and this does
                    // not depend on the sign-in check above.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        applicationScope.launch(Dispatchers.IO) {
                            saveReceiptDetails(purchase)
                        }

                    }
                }
            }

        }
    }

    private fun updateBookmarkBookContent() {
        // Reads the stored id set on the calling thread, then hands it to the suspend overload on
        // IO.
        val stringSet = sharedPreferences.getStringSet(KEY_BOOKMARK_BOOK_IDS, emptySet())
        applicationScope.launch(Dispatchers.IO) {
            updateBookmarkBookContent(stringSet)
        }

    }

    /**
     * Logs at error level on every call, listing the category and all known schema ids.
     */
    private fun getItems(categoryName: String, lastKey: String? = null) {
       Timber.e("getItems: $categoryName || ${itemSchemasList.map { it.id }}")
        if (itemSchemasList.isNotEmpty()) {
            fetchItemsPage(categoryName, lastKey)
        }

    }
    var startTimeQuery: Long = 0

    fun fetchItemsPage(categoryName: String, lastKey: String? = null) {
        // Records when the first page query of the process started; it is not reset here.
        if (startTimeQuery == 0L) {
            startTimeQuery = System.currentTimeMillis()
        }
        val key = "$categoryName-$lastKey"
        // Returns early for a page already requested, so repeated snapshot callbacks cannot start
        // duplicate queries.
        if (doneCategories.contains(key)) return
        doneCategories.add(key)
        // Firebase Database reference
        val databaseReference = FirebaseDatabase.getInstance()
            .reference.child("items/$categoryName")

        // The first page starts from the lowest key; later pages start at the last key already
        // received.
        if (lastKey == null) {
            // First fetch: Initial fetch
            val query = databaseReference.orderByKey().limitToFirst(DOWNLOAD_ITEMS_LIMIT)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val itemSchema = itemSchemasList.firstOrNull{ it.id == categoryName  }
                        saveSnapshotListToOfflineDatabase(categoryName, snapshot, itemSchema)
                }

                override fun onCancelled(error: DatabaseError) {
                    Timber.e("onCancelled: $error")
                    eventTrackingManager.trackGeneralError(
                        errorData = mapOf("name" to "getItems", "type" to "Failed to get items for $categoryName"),
                        exception = error.toException()
                    )
                }
            })
        } else {
            // Subsequent fetch: Start at the last processed key
            val query = databaseReference.orderByKey().startAt(lastKey).limitToFirst(DOWNLOAD_ITEMS_LIMIT)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                            val itemSchema = itemSchemasList.firstOrNull{ it.id == categoryName  }
                        saveSnapshotListToOfflineDatabase(categoryName, snapshot, itemSchema)
                }

                override fun onCancelled(error: DatabaseError) {
                    Timber.e("onCancelled: $error")
                    eventTrackingManager.trackGeneralError(
                        errorData = mapOf("name" to "getItems", "type" to "Failed to get items for $categoryName"),
                        exception = error.toException()
                    )
                }
            })
        }
    }


    /**
     * Records the category through CategoriesHelper as fully downloaded.
     */
    fun setCategoryDownloaded(category: String) {
        categoriesHelper.addDownloadedCategory(category)
    }

    fun saveSnapshotListToOfflineDatabase(category: String, snapshot: DataSnapshot,itemSchemaModel: ItemsSchemasModel?, onSaveToOfflineComplete: (() -> Unit)? = null) {
        // Conversion and saving run on IO; the optional callback runs after conversion whether or
        // not the snapshot had data.
        applicationScope.launch(Dispatchers.IO) {
            ItemHelper.convertSnapshotToDTOListCO( applicationContext,snapshot, dbHelper.offlineDao(), dbHelper.finalizedDao(), itemSchemaModel)
            onSaveToOfflineComplete?.invoke()
            // A missing or empty node ends paging for the category and skips the time update
            // below.
            if (!snapshot.exists()) {
                setCategoryDownloaded(category)
                return@launch
            }

            // A full page means more items may follow
            if (snapshot.childrenCount.toInt() == DOWNLOAD_ITEMS_LIMIT) {
                val user = FirebaseAuth.getInstance().currentUser
                // With no signed-in user, paging stops without marking the category downloaded.
                if (user != null) {
                    // The next page goes through getItems, so it is requested only while item
                    // schemas are loaded.
                    getItems(category, snapshot.children.last().key)
                }
            } else {
                setCategoryDownloaded(category)
            }

            currentTimeLiveData.postValue(System.currentTimeMillis())
        }
    }


    /**
     * Toggles the id in the stored set: it is removed if present, otherwise added, and isAdded
     * tells the database step which way it went.
     */
    fun bookmarkBook(id: String, value: ContentModel) {
        val stringSetOrg = sharedPreferences.getStringSet(KEY_BOOKMARK_BOOK_IDS, emptySet()) ?: emptySet()
        var isAdded = true
        // A copy is edited because a set returned by getStringSet must not be modified in place.
        val stringSet = stringSetOrg.toMutableSet()
        if (stringSet.contains(id)) {
            isAdded = false
            stringSet.remove(id)
        } else {
            isAdded = true
            stringSet.add(id)
        }
        with(sharedPreferences.edit()) {
            putStringSet(KEY_BOOKMARK_BOOK_IDS, stringSet)
            // commit writes synchronously on the calling thread, and its boolean result is
            // ignored.
            commit()
        }
        applicationScope.launch {
            // The database update runs on Main through applicationScope, after the preference
            // write has completed.
            bookmarkBookInDb(isAdded, value)
        }
    }

    var defaultHandler: Thread.UncaughtExceptionHandler? = null

    var uncaughtExceptionHandler : Thread.UncaughtExceptionHandler? = null

    lateinit var billingClient: BillingClient


    /**
     * An empty purchase list returns at once; otherwise the work goes to the suspend overload,
     * with the listener and the loading flag passed on in a different argument order.
     */
    fun updatePurchasesOnFirebase(
        purchases: List<Purchase>,
        onSaveCompleteListener: (() -> Unit)? = null,
        handleLoading: Boolean = false
    ) {
        val purchaseProductIds = purchases.flatMap { it.products }.toMutableList()
        if (purchases.isEmpty()) {
            return
        }
        applicationScope.launch {
            updatePurchasesOnFirebase(handleLoading, purchases, onSaveCompleteListener)
        }
    }

    /**
     * Runs on every sign-in, sign-out and token change.
     */
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        CurrentUserManager.refreshAuthState(auth)
        // Attach to Crashlytics
        CrashlyticsHelper.attachUserId()
        // The FCM token is updated on IO, and only while a user is signed in.
        if (auth.currentUser != null) {
            applicationScope.launch(Dispatchers.IO) {
                val appNotificationManager = appContainer.appNotificationManager
                appNotificationManager.updateFCMToken()
            }
        }



    }
}

const val KEY_BOOKMARK_BOOK_IDS = "bookmarksBooksIds"
/**
 * Page size for item queries, and also the child count that means another page may follow.
 */
const val DOWNLOAD_ITEMS_LIMIT = 500

/**
 * Suspends until a single read of content/<contentId>/lastUpdated returns. The callback resumes
 * the continuation exactly once.
 */
suspend fun getContentModelLastUpdated(contentId: String): String? {
    return suspendCoroutine { cont ->
        val ref =
            Firebase.database
                .getReference("content")
                .child(contentId)
                .child("lastUpdated")
        ref.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // A string template turns any stored type into text, e.g. the number 42
                        // becomes "42".
                        val value = "${snapshot.value}"
                        cont.resume(value)
                    } else {
                        // A missing value resumes with null, so the caller keeps its saved copy.
                        cont.resume(null)
                    }
                }

                // A cancelled read also resumes with null instead of throwing, so callers cannot
                // tell it from a missing value.
                override fun onCancelled(error: DatabaseError) {
                    cont.resume(null)
                }
            },
        )
    }
}

/**
 * Each toString on a nullable field turns null into the text "null", e.g. a null title is stored
 * as "null". headerImageUrl is passed through unchanged, and a null showTitleOnTOC defaults to
 * true.
 */
internal fun ContentModel.toContentEntity(): ContentModelEntity {
    return ContentModelEntity(
        id = this.id.toString(),
        body = this.body.toString(),
        createdDate = createdDate.toString(),
        headerImageUrl = headerImageUrl,
        lastUpdated = lastUpdated.toString(),
        showTitleOnTOC = showTitleOnTOC ?: true,
        showTitleOnHeader = getShouldShowTitleONHeader(),
        tags = tags.toString(),
        title = title.toString(),
        tocImageUrl = tocImageUrl.toString(),
        type = type.toString(),
    )
}
