/*
 * Backs the library screens by turning offline projects from Room, the chosen book and section
 * arguments, and purchase data into LiveData for the UI. It also loads, access-checks and
 * pre-caches a chosen book. Offline projects arrive through a collected DAO flow into
 * allOfflineProjectWithHidden. setContent then picks a book, a TOC item and an optional child, and
 * libraryChildrenState, currentTOC and parentTitle recompute from those two sources.
 * loadCurrentItem feeds _currentProjectResource and starts the access check and image caching,
 * while permanentDownloadBooks fetches and stores section files with its own progress LiveData.
 * getContentModel is a one-shot Firebase read used to refresh bookmarked books at start-up.
 */
package com.fenriria.ui.library

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.fenriria.App
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.database.InMemoryCache
import com.fenriria.database.MarkupImageHelper
import com.fenriria.database.models.BookModel
import com.fenriria.database.models.Children
import com.fenriria.database.models.FileObj
import com.fenriria.database.models.TableCell
import com.fenriria.di.BaseViewModel
import com.fenriria.offline.ProjectEntity
import com.fenriria.services.FileData
import com.fenriria.services.ProjectManager
import com.fenriria.services.SubscriptionPrefsManager
import com.fenriria.ui.projects.SaveFileMethod
import com.fenriria.ui.projects.TOCChildrenArgs
import com.fenriria.ui.projects.fetchAndCacheNewContent
import com.fenriria.utils.Resource
import com.fenriria.services.toHash
import com.zhuinden.livedatacombinetuplekt.combineTuple
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.database.models.ContentModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LibraryViewModel(private val app: Application) : BaseViewModel(app) {
    private val appDatabase = appContainer.appDatabase
    private val library = appConfigManager.libraryLiveData
    internal val projectsManager: ProjectManager = appContainer.projectManager
    private val subscriptionManager: SubscriptionPrefsManager = appContainer.subscriptionPrefsManager

    /**
     * Holds the selected book id, TOC content id and optional child id. It stays null until
     * setContent is called, which keeps the derived section states at Loading or null.
     */
    private val currentArgsLiveData: MutableLiveData<TOCChildrenArgs?> = MutableLiveData(null)
    private val purchasesListLiveData: LiveData<List<SubscriptionPurchaseEntity>> = appConfigManager.purchasesListLiveData
    val allSubscriptions = appDatabase.subscriptionDao().getAllLive()

    val tempTableCell = MutableLiveData<TableCell?>(null)
    val internetOn = (app as App).internetOn
    val internetAvailable = MutableLiveData(true)
    val showInternetNotAvailableDialog = MutableLiveData(false)
    private val contentDao = (app as App).dbHelper.contentDao()
    val purchasesProductIds = subscriptionManager.userPurchasedProducts

    private val projectEntityDao = roomOfflineDatabase.projectEntityDao()
    /**
     * Filled only by getProjectEntities from the DAO flow. The derived states below treat a null
     * or empty list as not loaded yet.
     */
    internal val allOfflineProjectWithHidden: MutableLiveData<List<ProjectEntity>> = MutableLiveData()

    /**
     * Recomputed whenever the projects or the args change. Loading covers no projects, no args, or
     * a book id not in the list. Otherwise the TOC item is picked with matchesSection(contentId).
     * With no childId its main children are shown; otherwise the main children of its child
     * matching childId are shown. A missing TOC item or child gives Success with an empty list,
     * not Loading. Example: args (bookId "b", contentId "c", childId null), with book b present
     * but no item matching "c", emits Success(emptyList()).
     */
    val libraryChildrenState = allOfflineProjectWithHidden
        .combineTuple(currentArgsLiveData)
        .switchMap { (projects, args) ->
            liveData {
                when {
                    projects.isNullOrEmpty() || args == null -> {
                        emit(LibraryChildrenState.Loading)
                    }

                    else -> {
                        val model = projects.firstOrNull { it.id == args.bookId }
                            ?: run {
                                emit(LibraryChildrenState.Loading)
                                // Ends this builder right after the Loading emit, so no Success
                                // follows for an unknown book id.
                                return@liveData
                            }
                        val book = model.toBookModel()
                        val currentTOC =
                            book?.getTocItems()?.firstOrNull { it.matchesSection(args.contentId) }
                        if (args.childId == null) emit(LibraryChildrenState.Success(currentTOC?.getMainChildren() ?: emptyList()))
                        else {
                            val child = currentTOC?.getChildren()
                                ?.firstOrNull { it.matchesSection(args.childId) }
                            emit(LibraryChildrenState.Success(child?.getMainChildren() ?: emptyList()))
                        }
                    }
                }
            }
        }

    /**
     * Success carries the children to list; childrenData returns them, or null while Loading.
     */
    sealed class LibraryChildrenState {
        data class Success(val children: List<Children>) : LibraryChildrenState()
        data object Loading : LibraryChildrenState()
        fun childrenData() = (this as? Success)?.children
    }

    /**
     * Uses the same inputs as libraryChildrenState but picks the TOC item by plain id equality. It
     * emits null for every not-ready case, and parentTitle reads from it.
     */
    private val currentTOC = allOfflineProjectWithHidden.combineTuple(currentArgsLiveData).switchMap { (projects, args) ->
        liveData {
            val toc = if (projects.isNullOrEmpty() || args == null) null
            else {
                val model = projects.firstOrNull { it.id == args.bookId } ?: run { emit(null); return@liveData }
                val book = model.toBookModel()
                book?.getTocItems()?.firstOrNull { it.id == args.contentId }
            }
            emit(toc)
        }
    }
    /**
     * Null when there is no TOC item; otherwise getChildrenTitle decides the title for the current
     * childId, which may itself be null.
     */
    val parentTitle = currentTOC.combineTuple(currentArgsLiveData).map { (toc, args) ->
        toc?.getChildrenTitle(args?.childId)
    }

    /**
     * Keeps the projects listed in the library config's mainscreen availableProjects, ordered by
     * getSortOrder. When the config or its mainscreen is absent, the filter drops every project
     * and the list is empty.
     */
    val mainProjectsList = appDatabase.projectMetadataDao()
        .getProjectsListLiveData()
        .combineTuple(library).map { (list, library) ->
            (list?.filter { model ->
                library?.mainscreen?.availableProjects?.map { it.projectId }
                    ?.contains(model.id) == true
            }?.sortedBy { model ->
                model.getSortOrder(library?.mainscreen?.availableProjects)
            } ?: emptyList())
        }

    /**
     * Keeps a project when at least one purchase covers any of its subscription metadata, checked
     * against all known subscriptions, and that purchase isValid. A null purchase list drops every
     * project.
     */
    val myProjectsList = appDatabase.projectMetadataDao()
        .getProjectsListLiveData()
        .combineTuple(library, purchasesListLiveData, allSubscriptions).map { (list, library, purchases, allSubscriptions) ->
            (list?.filter { model ->
                purchases?.any {
                    it.hasPurchasedAny(
                        model.subscriptionsMetadata.values,
                        allSubscriptions ?: emptyList()
                    ) && it.isValid()
                } == true
            }?.sortedBy { model ->
                model.getSortOrder(library?.mainscreen?.availableProjects)
            } ?: emptyList())
        }

    private var downloadingImagesJob: Job? = null
    val downloading = MutableLiveData(false)
    /**
     * The init block runs before properties declared further down, such as progressLiveData,
     * showProgressDialog and downloadingBookContentsProgressLiveData, are initialized, so work
     * started here must not read them.
     */
    init {
        getProjectEntities()
        updateDownloadedBooks()
    }

    /**
     * Goes through every locally stored content entry, fetches its model from Firebase one at a
     * time, and re-bookmarks it in App; ids with no model are only logged. The 300 ms delay after
     * each entry means n entries take at least n × 0.3 s.
     */
    private fun updateDownloadedBooks() {
        viewModelScope.launch(Dispatchers.IO) {
            val contentList = contentDao.getContentList()
            contentList.forEach { content ->
                val book = getContentModel(content.id)
                if (book != null) {
                    (app as App).bookmarkBook(content.id, book)
                } else {
                    Timber.tag("112244").e("book not found content of " + content.id)
                }
                delay(300)
            }
        }
    }

    /**
     * Collects the DAO flow for the lifetime of the view model. Every emission replaces
     * allOfflineProjectWithHidden and asks for cover downloads for all projects in it.
     */
    private fun getProjectEntities() = viewModelScope.launch {
        val liveData = projectEntityDao.getListFlow()
        liveData.collect { list ->
            allOfflineProjectWithHidden.postValue(list)
            cachedCoverImages(list)
        }
    }

    internal fun cachedCoverImages(list: List<ProjectEntity>) = list.forEach {
        appContainer.imageDownloader.downloadImage(it.coverImageUrl)
    }

    /**
     * Gathers the cover url plus every TOC item's image links and caches them. A null book starts
     * nothing.
     */
    internal fun cacheAllBookImages(book: BookModel?) {
        val images = mutableListOf<String>()
        book?.run {
            book.coverImageUrl?.let { images += it }
            book.getTocItems().forEach {
                images += it.getImageLinks()
            }
        }
        if (book != null) {
            cachedImages(images)
        }
    }

    /**
     * Starts as Loading. loadCurrentItem and removeCurrentBookData are its only writers, and
     * currentProject exposes the book only while the state is Success.
     */
    private val _currentProjectResource = MutableLiveData<Resource<BookModel?>>(Resource.Loading())
    val currentProjectResource: LiveData<Resource<BookModel?>> = _currentProjectResource
    val currentProject = currentProjectResource.map {
        if (it is Resource.Success) it.data else null
    }
    val bookChapterBillDetails: MutableLiveData<List<ProductDetails>> = MutableLiveData(emptyList())

    /**
     * A null or empty id only resets the state to Loading. Otherwise the project flow is collected
     * until the view model is cleared. Each Success converts the data to a BookModel, publishes
     * it, then runs the access check and image caching, so a re-emitted project repeats both. Each
     * call launches a new collector without stopping earlier ones.
     */
    fun loadCurrentItem(bookId: String?) {
        // Lets cacheBookImages publish per-image progress for this load.
        showProgressDialog = true
        viewModelScope.launch {
            if (bookId.isNullOrEmpty()) _currentProjectResource.postValue(Resource.Loading())
            else {
                projectsManager.getProjectEntityFlow(bookId).collect { resource ->
                    when (resource) {
                        is Resource.Success -> {
                            val bookModel = resource.data.toBookModel()
                            _currentProjectResource.postValue(Resource.Success(bookModel))
                            checkBookAccess(bookModel)
                            cacheAllBookImages(bookModel)
                        }

                        is Resource.Error -> {
                            _currentProjectResource.postValue(Resource.Error(resource.exception))
                        }

                        is Resource.Loading -> {
                            _currentProjectResource.postValue(Resource.Loading())
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when both the book and its accessControl exist; the profile map comes from App and
     * is empty when unset. handleFlow also receives the purchased items and all subscriptions. Its
     * first callback does nothing, and its second stores its argument as this book's subscription
     * options.
     */
    internal fun checkBookAccess(bookModel: BookModel?) {
        val accessControl = bookModel?.accessControl
        if (bookModel != null && accessControl != null) {
            val profileState =
                (app as App).userProfileState.value
                    ?: emptyMap()

            accessControl.handleFlow(
                profileState,
                subscriptionManager.getPurchasedItems(),
                { },
                {
                    appContainer.subscriptionHandler.setSubscriptionsOptionsForBook(
                        bookModel.id,
                        it
                    )
                },
                appDatabase.subscriptionDao().getAllList()
            )
        }
    }

    /**
     * Returning to Loading makes currentProject null.
     */
    fun removeCurrentBookData() = _currentProjectResource.postValue(Resource.Loading())

    /**
     * Keeps the latest caching coroutine in downloadingImagesJob and launches a new one for the
     * given urls on viewModelScope.
     */
    private fun cachedImages(images: List<String>) {
        downloadingImagesJob?.cancelChildren()
        downloadingImagesJob = null
        downloadingImagesJob = viewModelScope.launch {
            cacheBookImages(images)
        }
    }

    /**
     * Blank urls are dropped. A url counts as cached when its hash equals a file name in
     * "downloadedImages" up to the first dot, so "img-1.png" counts as "img-1".
     */
    private fun cacheBookImages(images: List<String>) {
        val trimmedImages = images.filter { it.trim().isNotEmpty() }
        val totalCount = trimmedImages.size

        // Cached files are named after the hash of the image url (ImageDownloader)
        val cacheDir = File(app.cacheDir, "downloadedImages")
        val loadedImages = cacheDir.takeIf { it.exists() }
            ?.listFiles()
            ?.map { it.name.split(".").firstOrNull() }

        // Only urls with no file yet are inserted into the cache. With four non-blank urls and
        // none cached, progress goes 0.25, 0.5, 0.75, 1.0.
        trimmedImages.filterNot { loadedImages?.contains(it.toHash()) == true }
            .mapIndexed { index, url ->
                InMemoryCache.insertImageCO(url, app.applicationContext)
                val percentage = if (totalCount > 0) ((index + 1).toDouble() / totalCount) else 0.0
                if (showProgressDialog) {
                    // Assigned through value, so this must run on the main thread, which
                    // viewModelScope's default dispatcher provides.
                    progressLiveData.value = percentage.toFloat()
                }
            }
        // Resets progress to 0 once every url has been handed over.
        progressLiveData.postValue(0f)
    }

    /**
     * Set to 0.0 when a download run starts, to fractions as files are saved, and to null once the
     * run ends.
     */
    val downloadingBookContentsProgressLiveData = MutableLiveData<Double?>(null)

    /**
     * Runs on IO. Each child's id is matched against the book's file data. A match is fetched and
     * stored through fetchAndCacheNewContent as a bookmark or a permanent download, and the images
     * in its html are cached. Only saved files advance the count, so with 4 children where one has
     * no file data, progress reaches 0.75 before the final null.
     */
    fun permanentDownloadBooks(fileChildren: List<Children>, bookmark: Boolean, bookModel: BookModel?) {
        viewModelScope.launch(Dispatchers.IO) {
            downloadingBookContentsProgressLiveData.postValue(0.0)
            val totalCount = fileChildren.size
            var count = 0
            fileChildren.forEach { fileTag ->
                val requestedTargetId = fileTag.id.toString()
                val fileData: FileData? =
                    bookModel?.getFileDataList()?.find { req -> req.id == requestedTargetId }
                if (fileData != null) {
                    val fileObjDao = appContainer.roomOfflineDatabase.fileObjDao()
                    val fileObj = fileObjDao.getFileObj(fileData.id)
                    val savedModel: FileObj? = fetchAndCacheNewContent(
                        fileData = fileData,
                        cachedFileObj = fileObj,
                        fileObjDao = appContainer.roomOfflineDatabase.fileObjDao(),
                        saveFileMethod = if (bookmark) SaveFileMethod.Bookmark else SaveFileMethod.PermanentDownload,
                        eventTrackingManager = appContainer.eventTrackingManager
                    )
                    savedModel?.let { fileObject ->
                        MarkupImageHelper.getImageLinksFromHtml(fileObject.html).forEach { img ->
                            InMemoryCache.insertImageCO(img, app.applicationContext)
                        }

                        count++
                        val percentage =
                            if (totalCount > 0) ((count).toDouble() / totalCount) else 0.0
                        downloadingBookContentsProgressLiveData.postValue(percentage)
                    }
                } else {
                    Timber.tag("112233").e("getContent: FileData is null $requestedTargetId")
                }
            }
            downloadingBookContentsProgressLiveData.postValue(null)
        }
    }

    // Progress
    val progressLiveData = MutableLiveData<Float>(0f)
    /**
     * Gates progress updates in cacheBookImages. loadCurrentItem sets it to true.
     */
    private var showProgressDialog = true

    /**
     * Must be called on the main thread because it writes value. New args re-run
     * libraryChildrenState, currentTOC and parentTitle.
     */
    fun setContent(args: TOCChildrenArgs) {
        currentArgsLiveData.value = args
    }
}

/**
 * Reads content/<contentId> once from Firebase Realtime Database and resumes with the parsed
 * ContentModel. A missing node and a cancelled read both resume with null, so callers can't tell
 * them apart. The single-value listener fires once, so the continuation is resumed once.
 */
suspend fun getContentModel(
    contentId: String
): ContentModel? = suspendCoroutine { continuation ->
    val database: FirebaseDatabase = Firebase.database
    val contentRef: DatabaseReference = database.getReference("content")

    contentRef.child(contentId)
        .addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val contentItem = snapshot.getValue(ContentModel::class.java)
                    continuation.resume(contentItem)
                } else {
                    continuation.resume(null)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                continuation.resume(null)
            }
        })
}
