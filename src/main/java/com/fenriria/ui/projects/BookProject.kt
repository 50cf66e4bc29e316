/*
 * Shows one book's content in a reusable WebView, with a header for sharing and text size, a body
 * that gives way to a subscription view when subscription options exist, and a footer for
 * previous/next moves and bookmarking. BookProject asks ContentViewModel to load content once for
 * each args value, then observes its LiveData (content, bookmark flags, navigation ability,
 * download and connectivity state) and recomposes as they emit. HtmlComposeView sets up the view
 * model's WebView once in the AndroidView factory (client, JavaScript bridge, settings), and on
 * each update it reloads the page or runs the content's script. Text zoom is kept in the
 * "files_prefs" preferences under "textzoom" and flows from the slider into HtmlComposeView.
 * getTOCChildNavigationArgs maps a section id to table-of-contents navigation args, searching
 * clickable root items before their children.
 */
package com.fenriria.ui.projects

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIos
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.App
import com.fenriria.core.AppDeepLinkAction
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.BookModel
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.offline.ProjectEntity
import com.fenriria.ui.components.BackButton
import com.fenriria.ui.components.MySlider
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.subscription.SubscriptionDetailsView
import com.fenriria.utils.extensions.getHtml
import com.fenriria.utils.extensions.handleAdClick
import com.fenriria.utils.extensions.highlightSearch
import com.fenriria.utils.extensions.navigateToUrlIfPresent
import com.fenriria.utils.extensions.shareTextViaApps
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Each recomposition reads the view model's observed state, so any emission redraws the header,
 * body and footer together; the dialogs sit outside the main Box and draw over it.
 */
@Composable
fun BookProject(
    args: ContentScreenArgs,
) {
    val navigator = LocalNavigator.currentOrThrow
    val container = LocalAppContainer.current
    val subscriptionPrefsManager = container.subscriptionPrefsManager
    // Logs at error level on every recomposition, not only when args change.
    Timber.e("BookProj2: ${args}")
    val context = LocalContext.current
    //keep text zoom in preferences
    val sharedPreferences =
        context.getSharedPreferences("files_prefs", Context.MODE_PRIVATE) // Private mode

    // Destructuring is positional, so childId and projectId take the first two components of
    // ContentScreenArgs in declared order. Reordering its properties would swap them silently.
    val (childId, projectId) = args
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its WebView survive recompositions of this screen.
    val model = viewModel<ContentViewModel>()
    // Keyed on args, so loading runs on first composition and again only when an unequal args
    // value arrives; recompositions with equal args do not fetch again.
    LaunchedEffect(args) {
        //has to be in launcheffect cause only need to run once
        Timber.e("LaunchedEffect: BookProj2: ${childId}")
        model.getContent(args, true)
    }
    // Defaults to false until the LiveData emits, so the bookmark button stays hidden until the
    // model reports otherwise.
    val bookmarkEnabled = model.bookmarkEnabled.observeAsState(false).value
    val isBookmarked by model.isBookmarked.observeAsState(false)
    // The State object is kept apart from its delegated value because pushFormScreen needs the
    // State itself to read the content current when its coroutine runs.
    val fileObjState = model.fileObjLiveData.observeAsState()
    val fileObjContent by fileObjState
    Timber.e("BookProject: $fileObjContent")
    // Defaults to false, so the offline dialog cannot appear before the model reports a timeout.
    val timedOut = model.timedOutFileObj.observeAsState(false).value

    val configState by viewModel(AppConfigViewModel::class.java).state.observeAsState(AppConfigState.Loading)
    val webView = model.webView
    // BookNavigation.DEFAULT applies until the first emission; its canMove, canGoBack and
    // canGoForward flags decide whether the footer and each arrow show.
    val canMoveInBook = model.bookNavigation.observeAsState(BookNavigation.DEFAULT).value
    val downloading = model.downloading.observeAsState(false).value


    // Holds the slider's percentage as an int, read once when first composed; 30 is used when
    // nothing is stored, and HtmlComposeView adds an offset before it reaches
    // WebSettings.textZoom.
    val textZoom = remember {
        mutableIntStateOf(sharedPreferences.getInt("textzoom", 30))
    }
    var showColorPicker by remember { mutableStateOf(false) }

    val internetAvailable = model.internetAvailable.observeAsState(true).value

    val subscriptionModel = container.subscriptionHandler.subscriptionsOptions.observeAsState()


    // The cast throws ClassCastException if the application object is not App.
    val app = context.applicationContext.applicationContext as App
    val userProfile by app.userProfileState.observeAsState(emptyMap())
    val userPurchasedProducts by
        subscriptionPrefsManager.userPurchasedProducts.observeAsState(initial = emptyList())

    // All three must hold: offline with content already loaded shows the content, and offline
    // before the timeout keeps waiting; both dismissal and OK pop this screen.
    if (!internetAvailable && fileObjContent == null && timedOut) {
        // Show a dialog to notify the user about the no-internet condition
        AlertDialog(
            containerColor = MaterialTheme.colorScheme.primary,
            onDismissRequest = {
                navigator.pop()
            },
            confirmButton = {
                TextButton(onClick = {
                    navigator.pop()

                }) {
                    Text("OK")
                }
            },
            title = {
                Text(text = "No Internet Connection")
            },
            text = {
                Column {
                    Text(text = "You are not connected to the internet.")
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = "This book is not available offline.")
                }
            }
        )

    }

    if (downloading) {

        // The dismiss handler does nothing, so back presses and outside taps leave the dialog up;
        // it only disappears when downloading turns false.
        Dialog(onDismissRequest = { /* Handle dialog dismissal */ }) {
            Column(
                modifier = Modifier
                    .padding(16.dp),
            ) {
                Spacer(modifier = Modifier.height(20.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "This book is not yet downloaded for offline reading.")
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Please wait. This  may take a moment depending on your internet speed.")
            }
        }
    }


    // Overall layout to ensure everything is vertically aligned
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // Main content within the Box
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
        ) {
            // Top Bar with a title and close button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
            ) {
                // Header Row

                Row(
                    modifier = Modifier
                        .padding(10.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    LocalContext.current.getSharedPreferences("appPrefs", Context.MODE_PRIVATE)
                    // Each of the three header sections takes weight 1f, so the back button,
                    // header image and actions share the row width equally.
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        BackButton("")
                    }
                    CreateHeaderImage(
                        Modifier
                            .height(35.dp)
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 20.dp)
                            .weight(1f)
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 10.dp),
                    ) {
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically

                        ) {
                            // The share button appears only once content is loaded, and a click
                            // does nothing unless the content is HtmlObjContent.
                            fileObjContent?.let { content ->
                                IconButton(
                                    onClick = {

                                        //share the file object if it is a html object
                                        if (content is FileObjContent.HtmlObjContent) {
                                            val fileObj = content.fileObj
                                            val deepLink = AppDeepLinkAction.File(fileObj.id)
                                            // The shared text is the file title, a newline, then
                                            // the deep link URI built from the file id.
                                            context.shareTextViaApps(fileObj.title + "\n" + deepLink.toUri(context))
                                        }

                                    }
                                ) {
                                    //share
                                    Icon(
                                        imageVector = Icons.Default.Share,
                                        contentDescription = "Share",
                                        tint = MaterialTheme.colorScheme.secondary,
                                        modifier = Modifier.size(20.dp)

                                    )
                                }
                            }
                            // Tapping "aA" toggles the font-size dialog rather than only opening
                            // it.
                            Text(
                                text = "aA",
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 18.sp,
                                modifier = Modifier
                                    .clickable {
                                        showColorPicker = !showColorPicker
                                    }
                            )
                        }
                    }

                }
            }


            // Coroutines launched here are cancelled when this composable leaves the composition,
            // so a pending scroll-to-top stops with the screen.
            val coroutineScope = rememberCoroutineScope()
            // Prepare a scroll state for the content, reset whenever the shown file changes
            val scrollState =
                rememberKeyedScrollState(fileObjContent ?: "")
            // The dialog closes only through state; OK and Cancel both just hide it, because each
            // slider move is saved as it happens.
            if (showColorPicker) {
                AlertDialog(
                    onDismissRequest = {
                        showColorPicker = false
                    },
                    modifier = Modifier,
                    confirmButton = {
                        TextButton(onClick = { showColorPicker = false }) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showColorPicker = false }) {
                            Text("Cancel")
                        }
                    },
                    title = {
                        Text(text = "Adjust Font size")
                    },
                    text = {
                        Column {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                                modifier = Modifier
                                    .padding(10.dp)
                                    .fillMaxWidth()
                            ) {
                                Text(
                                    text = "A", fontSize = 14.sp,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    // The slider works in fractions and the state in whole
                                    // percents: a stored 30 shows as 0.3, and a seek to 0.45
                                    // stores 45; apply() writes the preference asynchronously on
                                    // every seek.
                                    MySlider(
                                        textZoom.intValue / 100f,
                                        onSeek = {
                                            textZoom.intValue = (it * 100).toInt()
                                            sharedPreferences.edit()
                                                .putInt("textzoom", textZoom.intValue).apply()
                                        }
                                    )
                                }
                                Text(
                                    text = "A", fontSize = 28.sp,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.primary,
                    iconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    textContentColor = MaterialTheme.colorScheme.onPrimary,
                    tonalElevation = 0.dp
                )
            }


            //show the subscription details view when there are subscription options
            if (subscriptionModel.value?.subscriptionIds?.isNotEmpty() == true) {
                // When subscription options exist, this view takes the body's remaining height and
                // the HTML content is not composed at all; its close callback pops the screen.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f) // Takes up remaining space
                        .background(Color.White)
                ) {
                    SubscriptionDetailsView({
                        navigator.pop()
                    })
                }
            }else{
                // Scrollable content within a constrained height
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f) // Takes up remaining space
                        .background(Color.White)
                ) {

                    val eventTrackingManager = container.eventTrackingManager
                    // Keyed on the content value, so each new non-null content, including one
                    // reached with Previous or Next, records one view; an equal value does not
                    // record again.
                    LaunchedEffect(fileObjContent) {
                        fileObjContent?.let {
                            eventTrackingManager.trackFileViewed(it.id)
                        }
                    }

                    if (fileObjContent != null) {
                        // fileObjContent is a delegated property, so the null check above gives no
                        // smart cast and the !! repeats the read.
                        val type = fileObjContent!!.getHtmlType()
                        HtmlComposeView(
                            content = type,
                            textZoom = textZoom.intValue,
                            webView = webView,
                            fromItemLink = args.fromItemLink,
                            searchTerm = args.searchTerm,
                            onFormSubmit = {
                                coroutineScope.launch {
                                    // The State is passed rather than its value, so pushFormScreen can
                                    // read whatever content is current when the coroutine runs.
                                    pushFormScreen(
                                        container,
                                        model,
                                        navigator,
                                        it,
                                        fileObjState
                                    )
                                }

                            },
                            onLinkClick = {

                                fileObjContent?.id?.let { fileObjId ->
                                    eventTrackingManager.trackFileLinkClicked(fileObjId, it)

                                }

                            }
                        )
                    }
                }
            }

            // The footer shows if either bookmarking is enabled or the book allows moving in some
            // direction.
            if (bookmarkEnabled || canMoveInBook.canMove) {
                // Uses the app config's text colour once the config has data, otherwise the
                // theme's primary colour.
                val textColor =
                    configState.data()?.getWhiteBackgroundTextColor() ?: MaterialTheme.colorScheme.primary
                //bookmarkstatus
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Previous and Next each take weight 2f and the bookmark 1f; the empty Box of
                    // the same weight keeps the bookmark centred when a direction is unavailable.
                    if (canMoveInBook.canGoBack) {
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // The scroll is launched and not awaited, so navigation starts
                                    // at once and the two run side by side.
                                    coroutineScope.launch {
                                        scrollToTop(scrollState)
                                    }
                                    model.navigateToContent(
                                        goForward = false,
                                        projectId,
                                        userProfile,
                                        userPurchasedProducts
                                    )
                                }
                                .weight(2f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.ArrowBackIos,
                                contentDescription = "text",
                                modifier = Modifier.size(18.dp),
                                tint = textColor
                            )
                            Text(
                                text = "Previous",
                                color = textColor,
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        Box(modifier = Modifier.weight(2f))
                    }

                    // Without bookmarking, only the two 2f-weighted sides remain, splitting the
                    // row evenly.
                    if (bookmarkEnabled)
                        IconButton(
                            onClick = {
                                model.bookmarkCurrentContent()
                            }, modifier = Modifier
                                .size(32.dp)
                                .weight(1f)
                        ) {
                            // Filled icon when the current content is bookmarked, outlined
                            // otherwise; the click calls into the model and the icon follows
                            // isBookmarked when it emits.
                            val drawableResource =
                                if (isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder

                            Icon(
                                imageVector = drawableResource,
                                contentDescription = "bookmark",
                                modifier = Modifier.size(32.dp),
                                tint = textColor,
                            )
                        }

                    // Mirrors the Previous branch, with the text placed before the arrow and
                    // aligned to the end.
                    if (canMoveInBook.canGoForward) {
                        Row(
                            modifier = Modifier
                                .clickable {
                                    coroutineScope.launch {
                                        scrollToTop2(scrollState)
                                    }
                                    model.navigateToContent(
                                        goForward = true,
                                        projectId,
                                        userProfile,
                                        userPurchasedProducts
                                    )
                                }
                                .weight(2f),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "Next",
                                color = textColor,
                                fontSize = 14.sp
                            )
                            Icon(
                                Icons.Filled.ArrowForwardIos,
                                contentDescription = "text",
                                modifier = Modifier.size(18.dp),
                                tint = textColor
                            )
                        }
                    } else {
                        Box(modifier = Modifier.weight(2f))
                    }
                }
            }

        }
    }
}

/**
 * The WebView comes from the caller and is not created here; content is either a URL to load or
 * HTML text that is injected through a script into the preview asset page.
 */
@Composable
fun HtmlComposeView(
    modifier: Modifier = Modifier,
    content: HtmlContentType,
    textZoom: Int,
    webView: WebView,
    item: AppDeepLinkAction.Item? = null,
    fromItemLink: AppDeepLinkAction.Item? = null,
    searchTerm: String? = null,
    scriptArg: String? = null,
    onFormSubmit: (String) -> Unit = {},
    onLinkClick: (String) ->Unit= {}


) {

    val navigator = LocalNavigator.currentOrThrow
    Timber.e("HtmlComposeView: $fromItemLink")
    // Remembered for this composable's lifetime so each ad id counts as viewed at most once;
    // leaving the composition clears the map and allows a repeat.
    val viewedAds = remember {
        mutableStateOf(mapOf<String, Boolean>())
    }

    val container = LocalAppContainer.current
    // Starts as an empty list, so ad callbacks that fire before the ads emit find no ad and record
    // nothing.
    val ads by container.adsStore.adsLiveData.observeAsState(initial = listOf())
    val coroutineScope = rememberCoroutineScope()
    val finalizedDao = container.roomOfflineDatabase.finalizedDao()
    val projectManager = container.projectManager
    val projectDao = container.roomOfflineDatabase.projectEntityDao()
    val eventTrackingManager = container.eventTrackingManager
    val subscriptionPrefsManager = container.subscriptionPrefsManager
    val context = LocalContext.current
    val subscriptionHandler = container.subscriptionHandler
    // Kept as State objects rather than values and passed that way to the web client, so the
    // client can read current values after the factory has run.
    val allSubscriptions =
        subscriptionHandler.allSubscriptionsLiveData.observeAsState(initial = listOf())
    val app= context.applicationContext.applicationContext as App
    val userProfile = app.userProfileState.observeAsState(emptyMap())
    val userPurchasedProducts =
        subscriptionPrefsManager.userPurchasedProducts.observeAsState(initial = emptyList())

    // Recomputed on each recomposition, but only for HtmlText, with scriptArg as the form id;
    // UrlLink content needs no script.
    val jsFunction =
        if (content is HtmlContentType.HtmlText) {
            content.getEscapedTextJSFunction(
                context = context,
                formId = scriptArg,
            )

        } else {
            null
        }

    Timber.e("jsFunction ${jsFunction}")
    val textSize = webView.settings.textZoom


    Box(modifier = Modifier.fillMaxSize()) {


        // The factory runs once per AndroidView instance, so the client and bridge capture this
        // composition's jsFunction, searchTerm, fromItemLink and callbacks; update runs after the
        // factory and again when recomposition changes its captured values.
        AndroidView(
            modifier = modifier,
            factory = {
                webView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )

                webView.webViewClient =
                    BookProjectWebViewClient(
                        jsFunction,
                        fromItemLink,
                        context,
                        searchTerm,
                        onLinkClick,
                        it,
                        navigator,
                        coroutineScope,
                        finalizedDao,
                        projectManager,
                        onFormSubmit,
                        userProfile,
                        userPurchasedProducts,
                        subscriptionHandler,
                        allSubscriptions,
                        eventTrackingManager,
                        container,
                        projectDao,
                        item

                    )

                webView.settings.textZoom = textZoom + 100
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true

                webView.addJavascriptInterface(MyJavaScriptInterface(it,
                    handleAdView = { adString ->
                        val adObj = ads.find { it.id == adString }
                        if (adObj != null && viewedAds.value[adString] == null) {
                            viewedAds.value = viewedAds.value.plus(adString to true)
                            eventTrackingManager.trackAdViewed(adObj.id)
                        }
                    },
                    handleClick = { adString ->
                        val adObj = ads.find { it.id == adString }
                        if (adObj != null) {
                            // Passes the ad's linked URL along, and when a deep link results,
                            // pushes the screen that link maps to.
                            it.handleAdClick(adString, adObj.linkedUrl) { deeplink ->
                                navigator.push(deeplink.getScreenToNavigateTo())

                            }
                            eventTrackingManager.trackAdClicked(adObj.id)

                        }

                    }), "MyJavascriptInterface"
                ) // Add the JavaScript interface here

                webView.setOnLongClickListener {
                    // Consume the event
                    true
                }

                webView.settings.setSupportZoom(true)
                //create cache dir if not exists


                val path = it.cacheDir
                if (!path.exists()) {
                    path.mkdirs()
                }

                webView.settings.setAllowFileAccess(true)
                webView.settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
                if (!isNetworkAvailable(it)) {
                    webView.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                (webView.parent as? ViewGroup)?.removeView(webView)



                webView

            },
            update = {
                // Update this function to handle new URLs without recreating the WebView
                it.highlightSearch(searchTerm)
                if (fromItemLink != null) {
                    val uri = fromItemLink.toUri(context)
                    if (uri != null) {
                        it.navigateToUrlIfPresent(uri)

                    }

                }
                it.settings.textZoom = textZoom + 70
                val url = it.url ?: ""
                when (content) {
                    is HtmlContentType.UrlLink -> {
                        // Reloads only when the preview asset is showing or the current URL
                        // differs, ignoring case, from the target; a null current URL counts as ""
                        // and so always loads.
                        if (url.contains("file:///android_asset/html/preview2.html") || !url.equals(
                                content.url,
                                ignoreCase = true
                            )
                        ) {
                            it.loadUrl(content.url)

                        }

                    }

                    is HtmlContentType.HtmlText -> {
                        // The preview page is loaded only once; later updates keep it and rely on
                        // the script below to replace its content.
                        if (!url.contains("file:///android_asset/html/preview2.html")) {
                            it.loadUrl("file:///android_asset/html/preview2.html")

                        }
                    }
                }
                if (jsFunction != null) {
                    // Runs the content script on every update, including right after the loadUrl
                    // call above.
                    it.evaluateJavascript(jsFunction, null)

                }


            }
        )


    }


}


/**
 * Returns null when the project has no book model or no section matches. A clickable root item
 * that matches wins over any child; otherwise the first clickable root whose child matches gives
 * contentId set to the parent and childId set to that child. Children are searched only one level
 * deep and only under clickable parents, and are not themselves checked for clickability. The
 * triple also carries the matched item's content type and access control.
 */
fun getTOCChildNavigationArgs(sectionId: String, projectEntity: ProjectEntity): Triple<TOCChildrenArgs, BookModel.BookContentType, ProjectAccessControl?>? {
    val folderId = projectEntity.id
    val bookModel = projectEntity.toBookModel() ?: return null
    // Check for root-level TOC items
    val rootItem = bookModel.getAllTOCItems().filter { it.getClickable() }.find { it.matchesSection(sectionId) }
    if (rootItem != null) {
        return Triple(
            TOCChildrenArgs(
                bookId = folderId,
                contentId = rootItem.id.toString(),
                childId = null
            ),
            rootItem.contentType,
            rootItem.accessControl
        )
    }

    // Check in the children of all root items if no match was found
    bookModel.getAllTOCItems().filter { it.getClickable() }.forEach { parent ->
        val childItem = parent.getChildren().find { it.matchesSection(sectionId) }
        if (childItem != null) {
            return Triple(
                TOCChildrenArgs(
                    bookId = folderId,
                    contentId = parent.id.toString(),
                    childId = childItem.id.toString()
                ),
                childItem.contentType,
                childItem.accessControl
            )
        }
    }

    return null // Return null if no matching section is found at any level
}

/**
 * Compared by equality: an unequal key replaces the ScrollState with one at 0, and an equal key
 * keeps the old position. The state is held only by remember, so it is not restored after the
 * activity is recreated.
 */
@Composable
fun rememberKeyedScrollState(key: Any): ScrollState {
    rememberScrollState()
    // Track the latest key value
    val keyState = rememberUpdatedState(key)
    // A fresh scroll state is created whenever the key changes
    return remember(keyState.value) { ScrollState(initial = 0) }
}

/**
 * Copy the HTML Code to the Clipboard
 */
private fun copyHtmlToClipboard(context: Context, html: MutableState<String>) {
    // Puts the text in a plain-text clip labelled "html", replacing whatever the clipboard's
    // primary clip held, then shows a short toast.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip: ClipData = ClipData.newPlainText("html", html.value)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
}

/**
 * Open / Close the HTML Source
 */
private fun toggleHtmlSource(
    view: WebView,
    viewHtmlSource: MutableState<Boolean>,
    htmlSource: MutableState<String>
) {
    // Hiding clears the stored source at once, while showing is asynchronous: the flag turns true
    // only when getHtml's callback delivers the HTML, so it stays false until then.
    if (viewHtmlSource.value) {
        htmlSource.value = ""
        viewHtmlSource.value = false
    } else {
        view.getHtml { html ->
            htmlSource.value = html
            viewHtmlSource.value = true
        }
    }
}
