/*
 * Renders a project's table of contents as a Compose screen backed by activity-scoped view models.
 * TOC asks LibraryViewModel to load the project for the given id and observes the resulting
 * Resource, showing a spinner, a retry message or a scrollable column of TocItem rows. Dialogs for
 * download progress, bookmark or download confirmation and lost connection are layered over that
 * content, each driven by its own LiveData or state. Each TocItem draws its cell and, on tap,
 * gives the item's access control two callbacks: one opens the item through openItem, and the
 * other hands subscription options to the subscription handler, whose non-empty ids replace the
 * list with SubscriptionDetailsView. openItem maps the item type to a Voyager screen push or to
 * the form callback.
 */
package com.fenriria.ui.projects

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.App
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.asHomeSection
import com.fenriria.database.models.TOC_Data
import com.fenriria.database.models.TableCell
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.components.AppBar
import com.fenriria.ui.components.CellIcon
import com.fenriria.ui.components.TableCellTitlesView
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.home.HomeViewModel
import com.fenriria.ui.library.LibraryViewModel
import com.fenriria.ui.subscription.SubscriptionDetailsView
import com.fenriria.utils.Resource
import com.fenriria.utils.extensions.getAdjustedCellHeight
import com.fenriria.services.event_tracking.EventTrackingManager
import java.util.Locale

/**
 * Shows the table of contents for project id. projectOpenedFrom picks which configured tab section
 * is used for the profile button, and it is the only way the title can become changeable.
 */
@Composable
fun TOC(
    id: String?,
    projectOpenedFrom: ProjectOpenedFrom
) {
    // currentOrThrow throws if no Voyager Navigator is provided above this composable, so TOC must
    // be hosted inside a Navigator.
    val navigator = LocalNavigator.currentOrThrow
    val appContainer = LocalAppContainer.current
    // The cast requires the hosting activity to be an AppCompatActivity. Scoping the view model to
    // it means every screen in that activity shares one LibraryViewModel instance, and with it the
    // current project, its download progress and its dialog flags.
    val activity = LocalActivity.current as AppCompatActivity
    val viewModel: LibraryViewModel= viewModel(viewModelStoreOwner = activity)

    // --- Subscription Handling ---
    val subscriptionHandler = appContainer.subscriptionHandler
    // Read in the Success branch: any non-empty subscriptionIds hides the whole list in favour of
    // the subscription view.
    val subscriptionOptions = subscriptionHandler.subscriptionsOptions.observeAsState()

    // Load the project data when the id changes
    LaunchedEffect(id) {
        // Runs on first composition and again whenever id changes. A null id is passed through
        // unchanged, and the view model decides what to load for it.
        viewModel.loadCurrentItem(id)
    }

    // Used both for the AppConfigViewModel owner cast below and as the Context handed to each
    // TocItem and to the app bar title and buttons.
    val androidContext = LocalContext.current
    val homeViewModel: HomeViewModel = viewModel(viewModelStoreOwner = activity)
    val purchasesProductIds by viewModel.purchasesProductIds
        .distinctUntilChanged()
        .observeAsState(emptyList())

    val homeLoading by homeViewModel.loading
        .distinctUntilChanged()
        .observeAsState(false)

    // Observe local states
    val currentProjectResource by viewModel.currentProjectResource
        .distinctUntilChanged()
        .observeAsState(Resource.Loading())

    // Derived states from current project
    val currentItemData = currentProjectResource.getAsData()
    // Both flags read false while the project is loading or has failed, because currentItemData is
    // null until the Resource is a Success.
    val downloadEnabled = currentItemData?.downloadEnabled ?: false
    val bookmarkEnabled = currentItemData?.bookmarkEnabled ?: false

    // Observed without distinctUntilChanged or an initial value. null means no download is
    // running, and any non-null value opens the blocking progress dialog.
    val bookContentDownloadProgress =
        viewModel.downloadingBookContentsProgressLiveData.observeAsState()

    val bookChapterBillDetails by viewModel.bookChapterBillDetails
        .distinctUntilChanged()
        .observeAsState(emptyList())


    // The dialog writes false straight back to this LiveData on dismiss or OK, so the view model
    // can raise it again later.
    val showInternetNotAvailableDialog by viewModel.showInternetNotAvailableDialog
        .distinctUntilChanged()
        .observeAsState(false)


    // The MutableState object itself is handed to TocButtonRow and TocAppBarActions rather than
    // its value, which lets those composables open or close the dialog. null means no dialog.
    val shouldShowDialogState = remember { mutableStateOf<BookDialogState?>(null) }
    var shouldShowDialog by shouldShowDialogState


    val mainProjectsList by viewModel.mainProjectsList
        .distinctUntilChanged()
        .observeAsState(emptyList())

    val progress by viewModel.progressLiveData
        .distinctUntilChanged()
        .observeAsState(0f)

    // This cast also requires the composition's Context to be an AppCompatActivity. The config
    // view model is activity-scoped in the same way as the others.
    val vm: AppConfigViewModel = viewModel(viewModelStoreOwner = androidContext as AppCompatActivity)

    // Observe trigger
    val trigger by vm.trigger.observeAsState()
    val configState by vm.state
        .distinctUntilChanged()
        .observeAsState(AppConfigState.Loading)

    // data() yields the config only once it has loaded. Until then config is null, so homeSection,
    // currentSection and showProfileButton fall back to null or false.
    val config = configState.data()
    val homeSection = config?.tabs?.map { it.asHomeSection()}
    // Picks the first configured tab whose type matches where the project was opened. For example,
    // tabs typed project, library, library with LibraryTab selects the first library tab. Other
    // never looks a tab up.
    val currentSection = when(projectOpenedFrom){
        ProjectOpenedFrom.LibraryTab -> {
            homeSection?.firstOrNull { it.type == "library"
            }
        }
        ProjectOpenedFrom.ProjectTab -> {
            homeSection?.firstOrNull { it.type == "project"}
        }
        ProjectOpenedFrom.Other -> null
    }
    // The section may be null here, either when opened from Other or when no tab type matches.
    // showProfileButton receives that null along with the navigator.
    val showProfileButton  = config?.showProfileButton(currentSection, navigator) ?: false

    // True only when the library holds more than one main project and the screen came from the
    // library tab. With 3 projects from LibraryTab it is true; with 1 project, or when opened from
    // ProjectTab, it is false. It is passed to the title as canChangeTitle.
    val canPop = mainProjectsList.size > 1 && projectOpenedFrom == ProjectOpenedFrom.LibraryTab

    BackHandler(enabled = false) {
        if (!canPop)
            navigator.pop()
    }


    // onDismissRequest is empty, so back presses and taps outside do not close this dialog. It
    // disappears only when the progress LiveData goes back to null.
    if(bookContentDownloadProgress.value != null){
        Dialog(
            onDismissRequest = {

            },
            ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The value is treated as a fraction from 0 to 1. The ring and the label read the
                // same number, so 0.42 fills 42% of the ring and the label reads Downloading...
                // 42%.
                CircularProgressIndicator(
                    progress = { (bookContentDownloadProgress.value?.toFloat()?:0.0f) },
                    modifier = Modifier.width(100.dp).height(100.dp),
                    color = Color.White
                )

                Text(
                    text = "Downloading... ${((bookContentDownloadProgress.value?.toFloat()?:0.0f)*100).getPercentage()}%",
                    modifier = Modifier,
                    color = Color.White
                )
            }
        }
    }

    if(shouldShowDialog != null){
        // Any state other than Bookmark is labelled Download, so the button row and texts receive
        // one of exactly two verbs.
        val textDialog = if (shouldShowDialog == BookDialogState.Bookmark) "Bookmark" else "Download"

        // Dismissing only clears the local state; any bookmark or download action is left to
        // TocButtonRow, which also receives the same state object.
        AlertDialog(
            onDismissRequest = {
                shouldShowDialog = null
            },
            confirmButton = {
                TocButtonRow(viewModel, currentItemData, androidContext, textDialog, shouldShowDialogState)
            },
            title = { BookDialogTitle(textDialog) },
            text = { BookDialogText(textDialog) },
            containerColor = MaterialTheme.colorScheme.primary,
            iconContentColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            textContentColor = MaterialTheme.colorScheme.onPrimary
        )
    }

    // Shown whenever the view model sets the flag. Both dismiss and OK reset it, and nothing else
    // on this screen closes it.
    if(showInternetNotAvailableDialog){
        AlertDialog(
            onDismissRequest = { viewModel.showInternetNotAvailableDialog.value = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(
                        onClick = { viewModel.showInternetNotAvailableDialog.value = false }
                    ) {
                        InternetDialogConfirmText()
                    }
                }
            },
            title = { InternetDialogTitle() },
            text = { InternetDialogText() },
            containerColor = MaterialTheme.colorScheme.primary,
            iconContentColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            textContentColor = MaterialTheme.colorScheme.onPrimary
        )
    }

    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(),
    ) {

        // Main layout
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
        ) {
            // Top bar (Navbar)
            AppBar(
                title = {
                    TocChangeTitle(
                        canChangeTitle = canPop,
                        ctx = androidContext,
                        subscriptionHandler = subscriptionHandler,
                        libraryViewModel = viewModel,
                        navController = navigator,
                    )
                },
                leading = { AppBarNavigationIcon() },
                actions = {
                    TocAppBarActions(
                        bookDownloadEnabled = downloadEnabled,
                        bookBookmarkEnabled = bookmarkEnabled,
                        bookModel = currentItemData,
                        appContainer = appContainer,
                        navController = navigator,
                        showProfileButton = showProfileButton,
                        showBooksDownloadOrBookmarkDialog = shouldShowDialogState
                    )
                }
            )

            // Content
            when (currentProjectResource) {
                is Resource.Loading -> {
                    // Also shown on first composition, since the observed Resource starts as
                    // Loading before the view model emits anything.
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .then(Modifier)
                            .fillMaxSize()
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }

                is Resource.Error -> {
                    // The error's message is not shown. Retry below repeats the same
                    // loadCurrentItem call that the LaunchedEffect makes.
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .then(Modifier)
                            .fillMaxSize()
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment =  Alignment.CenterHorizontally,
                            modifier = Modifier.align(Alignment.Center)
                        ) {
                            Text(
                                text = "Something went wrong",
                                color = Color.White
                            )
                            // Calls loadCurrentItem directly instead of changing a key, because
                            // the LaunchedEffect keyed on id would not run again for the same id.
                            TextButton(
                                onClick = { viewModel.loadCurrentItem(id) }
                            ) {
                                // Logic for retry button
                                RetryLabel()
                            }
                        }
                    }
                }

                is Resource.Success -> {

                    // When the subscription handler holds any subscription ids, the subscription
                    // view replaces the whole table of contents. Tapping a locked item fills these
                    // options through setSubscriptionsOptionsForBook in TocItem. Closing the
                    // view pops this screen.
                    if(!subscriptionOptions.value?.subscriptionIds.isNullOrEmpty()){
                        SubscriptionDetailsView { navigator.pop() }
                    }else{
                        // --- Tracking ---
                        val eventsTrackingManager = appContainer.eventTrackingManager

                        // Runs when this branch enters composition and again when id changes, so a
                        // project view is recorded per id shown rather than on every
                        // recomposition. A null id records nothing.
                        LaunchedEffect(id){
                            if (id != null) {
                                eventsTrackingManager.trackProjectViewed(id)
                            }
                        }

                        // --- Scrollable Table Of Contents
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                .verticalScroll(rememberScrollState())
                        ) {
                            // Iterate over TOC Data
                            currentItemData?.getTocItems()?.forEach { tocData ->
                                if (!tocData.getNameOrTitle().equals("null", ignoreCase = true)) {

                                    // Extract properties for the item
                                    // Logic: if tableCell exists use it, else check children default, else the default cell
                                    val targetCell =
                                        tocData.tableCell ?: tocData.defaultChildTableCell
                                        ?: tocData.defaulttablecell

                                    // Only the item's own tableCell supplies this height. Items
                                    // drawn through defaultChildTableCell or defaulttablecell get
                                    // 200.0, while the visible row height in TocItem comes from
                                    // the cell's adjusted height.
                                    val itemHeight = tocData.tableCell?.cellHeight?.toDouble() ?: 200.0
                                    // toString on a null URL gives the text "null" rather than an
                                    // empty string. The length checks in TocItem rely on that
                                    // to skip it.
                                    val bgUrl = tocData.tableCell?.backgroundImageUrl.toString()

                                    // Determine image sources
                                    val tocImageResolvedUrl = tocData.tocBackgroundImageUrl.toString()
                                    // Handed to TocItem as background, where it is drawn as a
                                    // full-size image only when the cell's main label is longer
                                    // than 4 characters.
                                    val cellImageUrl = tocData.defaultChildHeaderImageUrl.toString()

                                    // id.toString() turns a null project id into the text "null",
                                    // which then flows into tracking calls and navigation
                                    // arguments.
                                    TocItem(
                                        tocData = tocData,
                                        text = tocData.getNameOrTitle(),
                                        id = id.toString(),
                                        background = cellImageUrl,
                                        type = tocData.type.toString(),
                                        tocBackgroundImageUrl = tocImageResolvedUrl,
                                        backgroundImageUrl = bgUrl,
                                        cellHeight = itemHeight,
                                        contentID = tocData.id.toString(),
                                        cell = targetCell,
                                        onNavigateToForm = { formID ->
                                            navigator.push(FormScreen(formId = formID, formItemContext = tocData))
                                        },
                                        ctx = androidContext,
                                        control = tocData.accessControl,
                                        clickable = tocData.getClickable(),
                                        dataMap = tocData.dataMap
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Truncates rather than rounds by cutting Float.toString at the decimal point. For example, 45.67f
 * gives "45.67" and returns "45", and 100.0f returns "100". An empty split result falls back to
 * "".
 */
fun Float.getPercentage(): String{
    val value = this.toString()
    val splitValue = value.split(".")
    return splitValue.firstOrNull() ?: ""
}



// Composable for a single TOC item
@Composable
fun TocItem(
    tocData: TOC_Data,
    text: String,
    id: String,
    background: String,
    type: String,
    tocBackgroundImageUrl: String,
    backgroundImageUrl: String,
    cellHeight: Double,
    contentID: String,
    cell: TableCell?,
    ctx: Context,
    control: ProjectAccessControl?,
    clickable: Boolean = true,
    dataMap: Map<String, Any>,
    onNavigateToForm: (String) -> Unit
) {

    // Read before the ad check so that the Navigator requirement holds for every item type.
    val navigator = LocalNavigator.currentOrThrow

    // Ad items return straight after AdView, so they never read the profile, subscriptions or
    // cell, and they get no click handling or subscription overlay.
    if (type.equals("ad", ignoreCase = true)) {
        AdView(tocData.id.toString())
        return
    }

    // Requires the application class to be App. userProfileState starts as an empty map until the
    // LiveData emits, and that map is what handleFlow receives on tap.
    val application = ctx.applicationContext.applicationContext as App
    val userProfileState by application.userProfileState.observeAsState(emptyMap())

    // When the item has no cell, the height is 0.0 and the outer Box is laid out 0dp tall, so
    // nothing of the item is visible.
    val adjustedCellHeight = cell?.getAdjustedCellHeight() ?: 0.0

    val appContainer = LocalAppContainer.current
    val subscriptionPrefsManager = appContainer.subscriptionPrefsManager
    val subscriptionHandler = appContainer.subscriptionHandler
    val allSubscriptions by subscriptionHandler.allSubscriptionsLiveData.observeAsState(emptyList())
    val purchasesProductIds by subscriptionPrefsManager.userPurchasedProducts.observeAsState(emptyList())

    var itemHeight by remember { mutableStateOf(cellHeight) }
    // Filled by onGloballyPositioned with the measured height of the outer Box and used to size
    // the lock overlay. It is 0.dp until the first layout pass reports.
    var heightDp by remember { mutableStateOf(0.dp) }

    // Recomputed on every recomposition from the observed subscriptions list and this item's
    // access control, so the overlay follows subscription changes.
    val isSubscriptionRequired = subscriptionPrefsManager.isSubscriptionRequired(allSubscriptions, control)
    val density = LocalDensity.current
    val manager = LocalAppContainer.current.eventTrackingManager

        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so cell
        // backgroundColor must be a valid colour string. A missing colour uses fully transparent
        // black.
        Box(
            contentAlignment = Alignment.TopStart,

            modifier = Modifier
                .fillMaxWidth()
                .height((adjustedCellHeight.toFloat()).dp)
                .background(
                    color = Color(
                        android.graphics.Color.parseColor(cell?.backgroundColor ?: "#00000000")
                    )
                )
                .onGloballyPositioned { coordinates ->
                    with(density) {
                        // Converts pixels to dp with the current density so the overlay's height
                        // matches the measured box. Writing state here causes one more
                        // recomposition after layout.
                        heightDp = coordinates.size.height.toDp()
                    }
                }
                .clickable(
                    enabled = !(type.equals("GraphicElement", ignoreCase = true)),
                ) {
                    // Items with clickable false still take the click, because only GraphicElement
                    // disables it above, but they open nothing and record no section click.
                    if (clickable) {

                        if (control != null) {
                            // handleFlow receives both outcomes as callbacks: opening the item, or
                            // passing this project's subscription options to the handler. The
                            // profile, purchases and subscription lists are whatever the LiveData
                            // held at tap time.
                            control.handleFlow(
                                userProfileState,
                                purchasesProductIds,
                                {
                                    openItem(
                                        manager,
                                        id,
                                        contentID,
                                        type,
                                        navigator,
                                        tocData,
                                        onNavigateToForm
                                    )
                                },
                                {
                                    subscriptionHandler.setSubscriptionsOptionsForBook(id, it)
                                },
                                allSubscriptions
                            )
                        } else {
                            // Items without access control open directly with no profile or
                            // subscription check.
                            openItem(
                                manager,
                                id,
                                contentID,
                                type,
                                navigator,
                                tocData,
                                onNavigateToForm
                            )
                        }

                        // Runs after control.handleFlow or openItem returns, on every click of a
                        // clickable item, whichever callback the access control took.
                        manager.trackProjectSectionClicked(id, contentID)
                    }
                }
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Requiring more than 10 characters skips both empty URLs and the text "null" (4
                // characters) that the caller makes from null. The TOC background wins; the cell
                // background is only the fallback, and if both fail no background image is drawn.
                if (tocBackgroundImageUrl.length > 10) {
                    // Background Logic
                    Image(
                        painter = rememberCacheImagePainter(tocBackgroundImageUrl),
                        contentDescription = "BackgroundImage",
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize()
                    )
                } else if (backgroundImageUrl.length > 10) {
                    // Fallback Background Logic
                    Image(
                        painter = rememberCacheImagePainter(backgroundImageUrl),
                        contentDescription = "",
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Gates both the header image and the title row. For example, a label of Ch 1 (4
                // characters) draws neither, while Chapter 1 (9 characters) draws both.
                val labelLength = cell?.mainLabel?.text?.length ?: 0
                if (labelLength > 4) {
                    Image(
                        painter = rememberCacheImagePainter(background),
                        contentDescription = "Background Image",
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize()
                    )

                   // cell is always non-null here, because labelLength above is only positive when
                   // cell and its main label exist.
                   cell?.let { mCell ->
                        Row(
                            modifier = Modifier.then(Modifier),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {

                            // A null iconUrl is passed as an empty string. The three labels below
                            // are resolved against the item's dataMap, and a missing label becomes
                            // an empty string.
                            if (mCell.showIcon) {
                               CellIcon(
                                   iconImageUrl = mCell.iconUrl ?: ""
                               )
                            }

                            // Extract Title Components from Cell

                            TableCellTitlesView(
                                modifier = Modifier.fillMaxHeight(),
                                tableCell = mCell,
                                firstLabel = mCell.mainLabel?.getLabelString(dataMap) ?: "",
                                secondLabel = mCell.secondaryLabel?.getLabelString(dataMap) ?: "",
                                thirdLabel = mCell.thirdLabel?.getLabelString(dataMap) ?: ""
                            )
                        }
                    }
                }
            }

            // Drawn after the content inside the same Box, so the half-transparent gray covers the
            // item at its measured height.
            if (isSubscriptionRequired) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(heightDp)
                        .background(color = Color.Gray.copy(alpha = 0.5f))
                )
            }
        }
}

// Click handling for a TOC item
private fun openItem(
    manager: EventTrackingManager,
    projectId: String,
    sourceId: String,
    type: String,
    navigator: Navigator,
    data: TOC_Data,
    onNavigateToForm: (String) -> Unit
) {
    // Recorded before the type is checked, so a section view is tracked even for types that match
    // no branch and navigate nowhere.
    manager.trackProjectSectionViewed(projectId, sourceId)

    // Branch order decides ties: chapter and folder are checked before the URL test, so a chapter
    // whose data is a URL still opens its children. Types matching no branch, such as an unknown
    // type that is not a URL, do nothing.
    when {
        type.lowercase(Locale.ROOT) == "chapter" || type.equals("folder", ignoreCase = true) -> {
            // Navigate to Child TOC
            navigator.push(
                TOCChildrenScreen(args = TOCChildrenArgs(bookId = projectId, contentId = sourceId, childId = null)
                )
            )
        }
        // Any URL item opens in the book screen, whatever its type: the item id is the childId.
        type.lowercase(Locale.ROOT) == "file" || data.isUrl() -> {
            // sourceId is the item's own id, and the project id is kept so the book screen knows
            // which project it belongs to.
            navigator.push(BookProjectScreen(args = ContentScreenArgs(childId = sourceId, projectId = projectId)))

        }
        type.lowercase(Locale.ROOT) == "form" ->{
            // The caller's callback supplies the navigation; TOC pushes FormScreen with this item
            // as formItemContext.
            onNavigateToForm(sourceId)
        }
        type.lowercase(Locale.ROOT) == "project" -> {
            // A project item opens another full table of contents, with the item's id as the new
            // project id.
            navigator.push(TOCScreen(sourceId))
        }
    }
}

@Composable
private fun BookDialogTitle(verb: String) {
    // For example, the verb Download gives the title Download Book.
    Text(text = "$verb Book")
}

@Composable
private fun BookDialogText(verb: String) {
    // The verb is lowercased with Locale.ROOT, so Bookmark reads bookmark regardless of the device
    // locale.
    Text(text = "Do you want to ${verb.lowercase(Locale.ROOT)} all sections of this book for offline reading?")
}

@Composable
private fun InternetDialogConfirmText() {
    // Uses the secondary colour to stand out against the dialog's primary container colour.
    Text(text = "OK", color = MaterialTheme.colorScheme.secondary)
}

@Composable
private fun InternetDialogTitle() {
    Text(text = "No Internet Connection")
}

@Composable
private fun InternetDialogText() {
    Text(text = "You are not connected to the internet. Please try again later.")
}

@Composable
private fun RetryLabel() {
    // Styled like the OK button, in the secondary colour.
    Text(text = "Retry", color = MaterialTheme.colorScheme.secondary)
}

// Back arrow shown only when there is a screen below this one.
@Composable
private fun AppBarNavigationIcon() {
    val navigator = LocalNavigator.currentOrThrow
    // canPop reflects the navigator's own back stack.
    if (navigator.canPop) {
        IconButton(onClick = { navigator.pop() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}
