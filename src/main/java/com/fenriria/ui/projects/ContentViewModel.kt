/*
 * Drives the screen for one book section: getContent finds the section's FileData in its project,
 * runs the section's access flow, then posts either a URL link or HTML into fileObjLiveData. The
 * HTML comes first from the stored fileObj row and is then refreshed through
 * fetchAndCacheNewContent, which calls the getFile callable, merges bookmark and download flags
 * from the cached row and keeps temporary rows bounded. currentContentLiveData holds the current
 * args and feeds the navigation flags and the stored-row bookmark state. navigateToContent steps
 * through fileSectionsMetadataList, which getContent fills on first load. A separate path loads a
 * ContentModel, from the offline content DAO or the Firebase "content" node, into content.
 */
package com.fenriria.ui.projects

import android.app.Application
import android.content.SharedPreferences
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenriria.App
import com.fenriria.app_database.entities.SectionMetadata
import com.fenriria.database.InMemoryCache
import com.fenriria.database.MarkupImageHelper
import com.fenriria.database.models.BookModel
import com.fenriria.database.models.ContentModel
import com.fenriria.database.models.FileObj
import com.fenriria.di.BaseViewModel
import com.fenriria.isInternetAvailable
import com.fenriria.offline.ContentModelEntity
import com.fenriria.offline.SharedPreferenceStringSetLiveData
import com.fenriria.services.FileData
import com.fenriria.services.UserAppSubscriptionModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import com.google.firebase.functions.ktx.functions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.services.event_tracking.EventTrackingManager
import kotlinx.coroutines.tasks.await

/**
 * Every "app as App" cast here assumes the running Application is an App and throws
 * ClassCastException otherwise.
 */
class ContentViewModel(val app: Application) : BaseViewModel(app) {

    private val projectManager = appContainer.projectManager
    private val subscriptionHandler = appContainer.subscriptionHandler
    private val subscriptionPrefsManager = appContainer.subscriptionPrefsManager
    private val userProfileManager = appContainer.userProfileManager
    /**
     * Created on first access with the application context, so it can outlive any one Activity;
     * getContent scrolls it to the top on each load with a non-empty id.
     */
    val webView: WebView by lazy {
        WebView(app.applicationContext)
    }

   /**
    * setContent reads this flag to choose between posting the model unchanged and rewriting its
    * image links; nothing in this class sets it back to false.
    */
   var saved=false//set once content was loaded from the offline store
    val internetOn = (app as App).internetOn
    /**
     * Starts true; getContent only ever posts false, when the device is offline.
     */
    val internetAvailable = MutableLiveData(true)


    val contentDao = roomOfflineDatabase.contentDao()

    val content: MutableLiveData<ContentModel?> = MutableLiveData(null)
    val downloading: MutableLiveData<Boolean> = MutableLiveData(false)


    private val sharedPreference: SharedPreferences = (app as App).sharedPreferences
    /**
     * Backed by the "bookmarksBooksIds" preference; getContent reads the same key directly to
     * decide whether the ContentModel comes only from the offline content DAO.
     */
    val bookmarkedBookIds =
        SharedPreferenceStringSetLiveData(sharedPreference, "bookmarksBooksIds", setOf<String>())

    /**
     * What the screen shows for the current section, a URL link or a FileObj's HTML; it stays null
     * until the first post.
     */
    val fileObjLiveData = MutableLiveData<FileObjContent?>(null)
    /**
     * Posted true just before the network fetch in getContent starts; this class never posts
     * false.
     */
    val timedOutFileObj = MutableLiveData(false)

    var bookmarkEnabled = MutableLiveData(false)
    val currentFileDataLiveData = MutableLiveData<FileData?>(null)
    val currentContentLiveData = MutableLiveData<ContentScreenArgs?>(null)
    /**
     * For each new args value, reloads the project and finds the child's position among its file
     * and URL sections. Example: with three sections and the child at index 2, hasPrevious is true
     * and hasNext is false.
     */
    val bookNavigation: LiveData<BookNavigation> =
        currentContentLiveData.switchMap { contentScreenArgs ->
            liveData {
                if (contentScreenArgs == null) {
                    emit(BookNavigation.DEFAULT)
                    return@liveData
                }

                val bookModel =
                    projectManager.getProjectEntity(contentScreenArgs.projectId).getAsData()
                        ?.toBookModel()
                val fileSectionsMetadataList = bookModel?.getFileAndUrlSectionsMetadata() ?: emptyList()
                val index = fileSectionsMetadataList.indexOfFirst { it.id == contentScreenArgs.childId }
                val hasPrevious = index - 1 >= 0
                val hasNext = index + 1 < fileSectionsMetadataList.size
                emit(BookNavigation(hasPrevious, hasNext))
            }
        }


    /**
     * Re-queries the stored fileObj row whenever the current args change, so the observed row
     * follows both navigation and bookmark writes.
     */
    var storedFileObj: LiveData<FileObj?> = currentContentLiveData.switchMap { contentScreenArgs ->
            (app as App).dbHelper.fileObjDao().getFileObjLiveData(contentScreenArgs?.childId ?: "")
    }

    /**
     * False when no row is stored for the current child.
     */
    val isBookmarked = storedFileObj.map {
        it?.bookmarked ?: false
    }

    /**
     * Flat section order that navigateToContent moves through; getContent fills it only while it
     * is empty, so the first book loaded sets it.
     */
    val fileSectionsMetadataList = MutableLiveData<List<SectionMetadata>>(emptyList())


    /**
     * Set by findHeaderImageUrl to the defaultChildHeaderImageUrl of the nearest parent TOC item,
     * or null.
     */
    val childHeaderImageLiveData = MutableLiveData<String?>(null)

    /**
     * Loads one section by childId. With fromView true, the call does nothing when the same args
     * are already current and something is shown, so a re-created view does not refetch. Otherwise
     * it posts the args, loads FileData and the file object on IO, looks up the header image, and
     * loads the ContentModel. The ContentModel comes from the offline DAO when the id is
     * bookmarked, and from Firebase when it is not.
     */
    fun getContent(args: ContentScreenArgs, fromView: Boolean = false) {
        val contentID = args.childId
        Timber.e("getContent: $contentID | $fromView")
        if (fromView) {
            val currentContent = currentContentLiveData.value
            // Data class equality compares all four fields, so the same childId with another
            // searchTerm or link still reloads.
            if (args == currentContent && fileObjLiveData.value != null) {
                return
            }
        }

        if (!contentID.isNullOrEmpty()) {

            webView.scrollTo(0, 0)
            // postValue is delivered later on the main thread, so bookNavigation and storedFileObj
            // switch to the new args asynchronously.
            currentContentLiveData.postValue(args)
            viewModelScope.launch(Dispatchers.IO) {
                // The project found from the child's own metadata wins over args.projectId, which
                // is used only when that lookup returns null.
                val projectId =
                    projectManager.getProjectMetadata(contentID)?.id ?: args.projectId
                val projectEntity =
                    projectManager.getProjectEntity(projectId).getAsData()

                if (fileSectionsMetadataList.value.isNullOrEmpty()) {
                    projectEntity?.toBookModel()?.let { bookModel ->
                        fileSectionsMetadataList.postValue(bookModel.getFileAndUrlSectionsMetadata())
                    }
                }



                // FileData is posted even when null. A null value makes navigateToContent return
                // early until a later load finds one.
                val fileData =
                    projectEntity?.getFileDataList()?.firstOrNull { it.matchesSection(contentID) }
                currentFileDataLiveData.postValue(fileData)

                // Without FileData, this coroutine posts nothing to fileObjLiveData. The
                // ContentModel path below still runs, because it is outside the coroutine.
                if (fileData == null) {
                    Timber.e("112233 getContent: FileData is null $contentID")
                    return@launch
                } else {
                    Timber.e("112233 getContent: FileData is not null")
                }

                projectEntity?.toBookModel()?.let { bookModel ->
                    bookmarkEnabled.postValue(bookModel.bookmarkEnabled)
                }

                val bookModel = projectEntity?.toBookModel()
                // Runs the section's access flow with the stored profile map and purchases; when a
                // subscription is required, the book's subscription options are handed to
                // subscriptionHandler.
                bookModel?.findAccessControlByChildId(fileData.id)?.let { access ->
                    val map = userProfileManager.getUserProfileMap()
                    val purchasedItems = subscriptionPrefsManager.getPurchasedItems()
                    access.handleFlow(
                        profileMap = map,
                        purchasedItems = purchasedItems,
                        openProject = {},
                        onSubscriptionRequired = { childObj ->
                            subscriptionHandler.setSubscriptionsOptionsForBook(
                                bookModel.id,
                                access.subscriptionOptionsList
                            )
                        },
                        allSubscriptions = subscriptionHandler.allSubscriptionsLiveData.value ?: emptyList()
                    )
                }
                Timber.e("getContent fileDataType ${fileData.type} ${fileData.linkedUrl} ${fileData.id}")
                // URL sections post a link only when linkedUrl is non-empty, and return in both
                // cases, so no HTML is fetched or cached for them.
                if (fileData.type == BookModel.BookContentType.Url) {
                    if (!fileData.linkedUrl.isNullOrEmpty()) {
                        fileObjLiveData.postValue(
                            FileObjContent.UrlLinkContent(
                            fileData.linkedUrl.toString(),
                            fileData.id
                            )
                        )
                    }
                    return@launch
                }


                val fileObjDao = appContainer.roomOfflineDatabase.fileObjDao()
                // The stored row is shown first so the screen has content while the fetch runs,
                // and its images are queued for caching.
                val savedFileObj = fileObjDao.getFileObj(fileData.id)

                savedFileObj?.let {
                    Timber.e("112233 getContent: FileObj is not null")
                    fileObjLiveData.postValue(FileObjContent.HtmlObjContent(it))
                    val imageURLs = MarkupImageHelper.getImageLinksFromHtml(it.html)
                    cacheImages(imageURLs)
                }

                timedOutFileObj.postValue(true)
               // The cached row is passed so its lastUpdated goes to the server and its bookmark
               // and permanent flags carry over. A null result, on failure or when no file comes
               // back, leaves the cached content on screen.
               val newFileObj = fetchAndCacheNewContent(fileData, savedFileObj, appContainer.roomOfflineDatabase.fileObjDao(), SaveFileMethod.TemporaryDownload, eventTrackingManager = appContainer.eventTrackingManager)

                // The fetched row replaces whatever was shown, and its images are queued as well.
                newFileObj?.let {obj ->
                    val imageURLs= MarkupImageHelper.getImageLinksFromHtml(obj.html)
                     cacheImages(imageURLs)

                     fileObjLiveData.postValue(FileObjContent.HtmlObjContent(obj))
                }

            }

            // Runs apart from the coroutine above, so the header image is looked up even when no
            // FileData is found.
            findHeaderImageUrl(contentID)
            // A bookmarked id never reads Firebase: content comes from the offline content DAO,
            // and when no row exists and the device is offline, internetAvailable is posted false.
            val set = sharedPreference.getStringSet("bookmarksBooksIds", setOf())
            if (set?.contains(contentID) == true) {
                viewModelScope.launch(Dispatchers.IO) {
                    contentDao.getContentModel(contentID)?.let {
                        // Set before setContent so the offline body gets its image links rewritten
                        // to local links.
                        saved = true
                        setContent(it.toContentModel())
                    } ?: run {
                        if (!app.isInternetAvailable()) {
                            internetAvailable.postValue(false)
                        }
                    }
                }
                return
            } else {
                if (!app.isInternetAvailable()) {
                    internetAvailable.postValue(false)
                }
            }

            // A single read of content/<contentID>. A missing node, or a value that maps to null,
            // leaves content unchanged.
            val myRef = Firebase.database.getReference("content").child(contentID)

            myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        snapshot.getValue(ContentModel::class.java)?.let {
                            setContent(it)
                            Timber.tag("112233").d("Complete Book: $snapshot")
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // Failed to read value
                }
            })
        } else {
            Timber.e("getContent: Content is empty of null [$contentID]")
        }
    }

    /**
     * Takes the first stored project whose book has the child, then the first TOC item that yields
     * an immediate parent header image. It posts that item's defaultChildHeaderImageUrl, or null
     * when no TOC item matches. Nothing is posted when no project has the child.
     */
    private fun findHeaderImageUrl(contentID: String) {
        val foundEntity = roomOfflineDatabase.projectEntityDao().getList().firstOrNull { it.toBookModel()?.hasChild(contentID) == true }
        foundEntity?.toBookModel()?.let { book ->
            val children = book.getTocItems().firstNotNullOfOrNull { tocItem ->
               tocItem.findImmediateParentHeaderImage(contentID)
            }
            childHeaderImageLiveData.postValue(children?.defaultChildHeaderImageUrl)
        }
    }

    /**
     * When saved is false, the model is posted unchanged. Otherwise the image links in the body
     * are extracted and queued for caching, then each one is swapped for its local link from
     * InMemoryCache. A link with no local entry stays as it was.
     */
    private fun setContent(contentModel: ContentModel) {

        viewModelScope.launch(Dispatchers.IO) {

            if (!saved) {
                content.postValue(contentModel)
                return@launch
            }

            val imagesWithLinks = MarkupImageHelper.convert(contentModel.body.toString())
            cacheImages(imagesWithLinks.toList())

            val imageLocalLinks = mutableMapOf<String, String>()
            imagesWithLinks.forEach {
                val imageLocalLink = InMemoryCache.getImageLocalLink(it, app.applicationContext)
                Timber.tag("1122334455").e("setContent123: %s", imageLocalLink)
                imageLocalLinks[it] = imageLocalLink ?: it
            }
            val body = replaceMarkdownWithBase64(contentModel, imagesWithLinks.toList(), imageLocalLinks)
            val updatedContentModel = contentModel.copy(body = body)
            content.postValue(updatedContentModel)
        }
    }

    /**
     * Fire and forget: it returns at once, and the inserts into InMemoryCache run later on IO.
     */
    private fun cacheImages(images: List<String>) {
        Timber.tag("123312i831278").e("Caching Images: %s", images)
        viewModelScope.launch(Dispatchers.IO) {
            images.forEach {
                InMemoryCache.insertImage(it, app.applicationContext)
            }
        }
    }

    /**
     * Replaces every occurrence of each image link with its mapped value. Example: a body with u1
     * twice and the map u1→L ends with L in both places, while a link missing from the map stays
     * unchanged.
     */
    private fun replaceMarkdownWithBase64(
        contentModel: ContentModel,
        images: List<String>,
        linkToBase64Map: MutableMap<String, String>
    ): String {
        var newBody = contentModel.body.toString()
        images.forEach { image ->
            val fileBase64 = linkToBase64Map[image]
            newBody = newBody.replace(image, fileBase64 ?: image)
        }
        return newBody
    }

    /**
     * Copies the entity field by field; any ContentModel parameter not passed here takes its
     * default value.
     */
    private fun ContentModelEntity.toContentModel() = ContentModel(
        id = id,
        body = body,
        createdDate = createdDate,
        title = title,
        headerImageUrl = headerImageUrl,
        lastUpdated = lastUpdated,
        showTitleOnTOC = showTitleOnTOC,
        showTitleOnHeader = showTitleOnHeader,
        tags = tags,
        type = type,
        tocImageUrl = tocImageUrl,
    )

    /**
     * Moves one section forward or back from the current FileData's position and loads the target
     * through getContent, through the target's access flow when it has one. It does nothing when
     * no FileData is current, the project row is missing, the current id is not in the list, or
     * there is no neighbour. Example: with [s1, s2, s3] and s3 current, going forward stops, and
     * going back loads s2.
     */
    fun navigateToContent(
        goForward: Boolean,
        projectId: String,
        profileMap: Map<String, Any>,
        purchasedItems: List<UserAppSubscriptionModel>
    ) {
        val fileData = currentFileDataLiveData.value ?: return
        val fileSectionsMetadataList = fileSectionsMetadataList.value ?: emptyList()

        viewModelScope.launch {
            // The project row is read by the FileData's projectId, while the new args carry the
            // projectId parameter.
            val projectEntity = (app as App).dbHelper.projectEntityDao().getProjectEntityByIdCO(fileData.projectId) ?: return@launch
            val bookModel = projectEntity.toBookModel()
            val fileId = fileData.id
            val index = fileSectionsMetadataList.indexOfFirst { it.id == fileId }

            Timber.tag("112233").e("navigateToContent: %s", index)
            if (index == -1) {
                Timber.e("112233 navigateToContent: Loading Book Indexes")
                return@launch
            }
            val canGoNext = index + 1 < fileSectionsMetadataList.size
            val canGoPrevious = index - 1 >= 0
            val canMove = if (goForward) canGoNext else canGoPrevious
            if (!canMove) {
                Timber.tag("112233").e("navigateToContent: Cannot move")
                return@launch
            }

            val newIndex = if (goForward) index + 1 else index - 1

            if (newIndex < 0 || newIndex >= fileSectionsMetadataList.size) {
                Timber.tag("112233").e("navigateToContent: Index Out of Bounds")
                return@launch
            }

            val fileSectionMetadata = fileSectionsMetadataList[newIndex]
            bookModel?.getTocOfChild(fileSectionMetadata.id)


            val childId = fileSectionsMetadataList[newIndex].id
            // With an access rule, the target loads only when the flow calls openProject; without
            // one, it loads directly.
            bookModel?.findAccessControlByChildId(fileSectionMetadata.id)?.let { access ->
                access.handleFlow(
                    profileMap = profileMap,
                    purchasedItems = purchasedItems,
                    openProject = { getContent(ContentScreenArgs(childId, projectId)) },

                    onSubscriptionRequired = { childObj ->
                        subscriptionHandler.setSubscriptionsOptionsForBook(
                            bookModel.id,
                            access.subscriptionOptionsList
                        )
                    },

                    allSubscriptions = subscriptionHandler.allSubscriptionsLiveData.value ?: emptyList()
                )
            } ?: run {
                getContent(ContentScreenArgs(childId, projectId))
            }

        }
    }

    /**
     * Toggles the bookmark of the HTML section on screen, taking the current state from the stored
     * row rather than the shown object, so a section with no stored row becomes bookmarked. It
     * saves a copy of the shown FileObj with bookmarkedDate set to now or cleared, and lastUpdated
     * set to now. URL links are ignored, and the tracking event is sent only when FileData is
     * current.
     */
    fun bookmarkCurrentContent() {
       val fileObj = fileObjLiveData.value ?: return
      when(fileObj) {
          is FileObjContent.HtmlObjContent -> {
              val fileObj = fileObj.fileObj
              viewModelScope.launch {
                  val currentSavedFileObj = (app as App).dbHelper.fileObjDao().getFileObj(fileObj.id)
                  val bookmarked = (currentSavedFileObj?.bookmarked == true).not()
                  val fileData= currentFileDataLiveData.value
                  if(fileData != null) {
                      (appContainer.eventTrackingManager).trackSectionBookmark(
                          projectId = fileData.projectId,
                          sectionId = fileObj.id,
                          bookmarked = bookmarked
                      )
                  }
                  val currentTimeMillis = System.currentTimeMillis()
                  val fileObjToSave =
                      fileObj.copy(bookmarked = bookmarked, bookmarkedDate = if (bookmarked) currentTimeMillis else null, lastUpdated = currentTimeMillis)
                  (app).dbHelper.fileObjDao().insertFileObj(fileObjToSave)

              }
          }
          else -> {
          }
      }
    }

}

/**
 * Once getTemporaryFileObjsCount reaches this, fetchAndCacheNewContent deletes the oldest
 * temporary row before a TemporaryDownload insert.
 */
private const val TEMP_OFFLINE_CACHE_LIMIT = 100

/**
 * Calls the getFile callable with project id, file id, version, default header and, when a row is
 * cached, its lastUpdated. It converts the reply to GetFileResponse and sets the bookmark and
 * download flags according to saveFileMethod. It then inserts the row and returns it, or returns
 * null when the reply holds no file.
 */
suspend fun fetchAndCacheNewContent(
    fileData: FileData,
    cachedFileObj: FileObj?,
    fileObjDao: FileObjDao,
    saveFileMethod: SaveFileMethod,
    eventTrackingManager: EventTrackingManager,
): FileObj? {

    // A Gson round trip turns defaultChildHeader into a plain Map so the callable gets map data; a
    // null header stays null, and numbers become Double on the way.
    val childHeader = fileData.defaultChildHeader?.run {
        Gson().toJson(this).run {
            Gson().fromJson<Map<String, Any>>(
                this,
                object : TypeToken<Map<String, Any>>() {}.type
            )
        }
    }
    Timber.tag("ChildHeader").e("fetchAndCacheNewContent: %s", childHeader)
    val paramChild = hashMapOf(
        "projectId" to fileData.projectId,
        "fileId" to fileData.id,
        "version" to fileData.version,
        "defaultHeader" to childHeader
    )

    // lastUpdatedTimestamp is sent only when a cached row exists.
    cachedFileObj?.also {
        paramChild["lastUpdatedTimestamp"] = it.lastUpdated
    }

    return try {

        Firebase.functions
            .getHttpsCallable("getFile")
            .call(paramChild)
            .await().data
            .let { it ->
                Timber.tag("213123123").e("fetchAndCacheNewContent: %s", (it as HashMap<*, *>)["file"])
                // A round trip through JSON turns the callable's map data into GetFileResponse.
                Gson().fromJson(Gson().toJson(it), GetFileResponse::class.java)
            }.let { getFileResponse ->

                var newFileObj = getFileResponse.file

                // Bookmark marks the row bookmarked with the current time and keeps the cached
                // permanentDownload, which is false when nothing is cached.
                if (saveFileMethod == SaveFileMethod.Bookmark) {
                    newFileObj = newFileObj?.copy(
                        bookmarked = true,
                        bookmarkedDate = System.currentTimeMillis(),
                        permanentDownload = cachedFileObj?.permanentDownload  ?: false
                    )
                }

                // PermanentDownload sends the download event only when a file came back, sets
                // permanentDownload true and keeps the cached bookmark state.
                if (saveFileMethod == SaveFileMethod.PermanentDownload) {

                    newFileObj?.also {
                        eventTrackingManager.trackProjectSectionDownloaded(
                            fileData.projectId,
                            newFileObj.id
                        )
                    }

                    newFileObj = newFileObj?.copy(
                        bookmarked = cachedFileObj?.bookmarked ?: false,
                        bookmarkedDate = cachedFileObj?.bookmarkedDate,
                        permanentDownload = true
                    )
                }

                if (saveFileMethod == SaveFileMethod.TemporaryDownload) {

                    // A permanent cached row is never downgraded by a temporary fetch; bookmark
                    // state carries over either way. Example: cached permanent true and bookmarked
                    // false gives a new row with permanent true and bookmarked false.
                    newFileObj = if (cachedFileObj?.permanentDownload == true) {
                        newFileObj?.copy(
                            bookmarked = cachedFileObj.bookmarked,
                            bookmarkedDate = cachedFileObj.bookmarkedDate,
                            permanentDownload = true
                        )
                    } else {
                        newFileObj?.copy(
                            bookmarked = cachedFileObj?.bookmarked ?: false,
                            bookmarkedDate = cachedFileObj?.bookmarkedDate,
                            permanentDownload = false
                        )
                    }

                    // Removes at most one row per call before the insert. For example, at 100
                    // non-permanent, non-bookmarked rows the one with the oldest lastUpdated is deleted, then the
                    // new row is added.
                    if (fileObjDao.getTemporaryFileObjsCount() >= TEMP_OFFLINE_CACHE_LIMIT) {

                        Timber.e("112233", "fetchAndCacheNewContent: Deleting Oldest Temporary File")

                        fileObjDao.getOldestTemporaryFileObj()?.also { oldestFileObj ->
                            fileObjDao.deleteFileObj(oldestFileObj)
                        }
                    }

                }

                // With no file, nothing is inserted and null is returned, so callers keep what
                // they already show.
                if (newFileObj == null) {
                    Timber.e(
                        "112233",
                        "getContent: FileData => ${getFileResponse.file}"
                    )
                    null
                } else {
                    fileObjDao.insertFileObj(newFileObj)
                    newFileObj
                }
            }
    } catch (e: Exception) {
        // Any failure, such as a network or cast error, yields null instead of throwing; a
        // cancellation goes on up.
        if (e is CancellationException) throw e
        Timber.e(e, "getContent: Error")
        null
    }

}
