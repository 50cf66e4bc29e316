/*
 * Builds a screen that lists a book section's children, plus a composable for a single table cell.
 * TOC_Children asks the activity-scoped LibraryViewModel to load the section and the book, then
 * draws from its LiveData: a header with back, download and bookmark actions, the parent title,
 * and a body showing a spinner, a subscription panel or the child list. Offline, download-progress
 * and busy states are drawn over the screen as dialogs. TocChildCell draws one coloured,
 * optionally imaged cell and, on tap, runs the project's access flow before tracking the view and
 * pushing the screen that matches the cell's type.
 */
package com.fenriria.ui.projects

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.android.gms.common.util.DeviceProperties
import com.fenriria.App
import com.fenriria.R
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.Children
import com.fenriria.database.models.TableCell
import com.fenriria.offline.ProjectAccessControl
import com.fenriria.services.event_tracking.EventTrackingManager
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.components.CellIcon
import com.fenriria.ui.components.TableCellTitlesView
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.library.LibraryViewModel
import com.fenriria.ui.storedBookmarkedContent.BookmarkedContentScreen
import com.fenriria.ui.subscription.SubscriptionDetailsView
import com.fenriria.utils.extensions.getAdjustedCellHeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

@Composable
fun TOC_Children(args: TOCChildrenArgs) {
    // Destructuring takes the first two components of TOCChildrenArgs, so their order in that type
    // decides which value becomes bookId and which becomes sectionId.
    val (bookId, sectionId) = args
    val navigator = LocalNavigator.currentOrThrow
    val appContainer = LocalAppContainer.current
    // The non-null cast fails at runtime if there is no hosting activity or it is not an
    // AppCompatActivity, so this screen must run inside one.
    val activity = LocalActivity.current as AppCompatActivity



    // Scoping the ViewModel to the activity rather than to this screen means every TOC_Children in
    // the same activity reads and writes the same LibraryViewModel state.
    val libraryViewModel: LibraryViewModel = viewModel(activity)

    val currentBook = libraryViewModel.currentProject.observeAsState().value
    val subscriptionsOptions by appContainer.subscriptionHandler.subscriptionsOptions.observeAsState()
    val context = LocalContext.current

    // A null book counts as enabled, so the bookmark and download buttons appear before the book
    // has loaded and disappear only if the loaded book turns them off.
    val bookmarkEnabled = currentBook?.bookmarkEnabled ?: true
    val downloadEnabled = currentBook?.downloadEnabled ?: true
    // Both keyed effects start after the first composition and run again only when their key
    // changes. Moving to another section of the same book reruns setContent but not
    // loadCurrentItem.
    LaunchedEffect(args) {
        libraryViewModel.setContent(args)
    }

    LaunchedEffect(bookId) {
        libraryViewModel.loadCurrentItem(bookId)
    }

    val libraryChildrenState by libraryViewModel.libraryChildrenState.observeAsState(LibraryViewModel.LibraryChildrenState.Loading)
    // The flat child list is used only by the download button, so while the state is Loading that
    // button passes an empty list.
    val composeItems = libraryChildrenState.childrenData() ?: emptyList()
    val appConfigViewModel: AppConfigViewModel = viewModel(context as AppCompatActivity)
    appConfigViewModel.trigger.observeAsState()
    val parentTitle = libraryViewModel.parentTitle.observeAsState()
    val downloading = libraryViewModel.downloading.observeAsState(false)
    val downloadingBookContentsProgress = libraryViewModel.downloadingBookContentsProgressLiveData.observeAsState()

    // This is the first TOC entry of the current book that matches the section. It stays null
    // until the book loads or if no entry matches, and it is passed to every child row.
    val selectedToc = currentBook?.getTocItems()?.firstOrNull { it.matchesSection(sectionId) }

    val internetAvailable = libraryViewModel.internetAvailable.observeAsState(true)
    // Both dismissing the offline dialog and pressing OK leave the screen. OK also resets the flag
    // to true, so the dialog is not shown again when the previous screen recomposes.
    if (!internetAvailable.value) {
        AlertDialog(
            onDismissRequest = {
                navigator.pop()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        libraryViewModel.internetAvailable.setValue(true)
                        navigator.pop()
                    }
                ) {
                    Text("OK")
                }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(R.drawable.wifi_off),
                        contentDescription = "",
                        modifier = Modifier.size(30.dp)
                    )
                }
            },
            text = {
                Text(text = "The internet is not connected, you are completely Offline !")
            },
            containerColor = MaterialTheme.colorScheme.primary
        )
    }


    // The progress dialog is shown whenever a progress value exists. Its empty onDismissRequest
    // means back presses and outside taps cannot close it, so it stays until the ViewModel clears
    // the value.
    if (downloadingBookContentsProgress.value != null) {
        Dialog(onDismissRequest = { }) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The same value drives both the arc and the label, so it is read as a fraction.
                // For example, 0.42 fills 42% of the ring and passes 42.0 to getPercentage for the
                // text.
                CircularProgressIndicator(
                    progress = { downloadingBookContentsProgress.value?.toFloat() ?: 0f },
                    modifier = Modifier.width(100.dp).height(100.dp),
                    color = Color.White
                )


                Text(
                    text = "Downloading... ${((downloadingBookContentsProgress.value?.toFloat()  ?: 0f) * 100).getPercentage()}%",
                    color = Color.White
                )
            }
        }
    }
    // The column stacks the header bar, the title strip and the state-driven body. The busy dialog
    // and back handler below are added outside this Box.
    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth()) {
        Column {
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary)
            ) {
                Row(
                    modifier = Modifier.padding(10.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        BackButtonTOCChildren()
                    }

                    // Weight 1 lets the header image take all width left between the back button
                    // and the action icons.
                    Column(modifier = Modifier.weight(1f)) {
                        CreateHeaderImage(
                            Modifier
                                .height(35.dp)
                                .fillMaxWidth()
                                .padding(start = 10.dp, end = 20.dp)
                        )
                    }
                    Column {
                        Column(modifier = Modifier.align(Alignment.End)) {
                            Row {
                                if (downloadEnabled) {
                                    // Tapping gathers the file children of every loaded child and
                                    // hands them, with the current book, to
                                    // permanentDownloadBooks. The toast appears at once, whatever
                                    // the download's outcome.
                                    IconButton(
                                        onClick = {
                                            libraryViewModel.permanentDownloadBooks(composeItems.flatMap{
                                                it.getFileChildrens()
                                            },false,currentBook)

                                            Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show()
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {

                                        androidx.compose.material3.Icon(
                                            painterResource(R.drawable.baseline_download_for_offline_24),
                                            contentDescription = "",
                                            tint = Color.White

                                        )
                                    }
                                }
                                if (bookmarkEnabled) {
                                    // The bookmark screen receives the book id, which is null if
                                    // the button is tapped before the book has loaded.
                                    IconButton(
                                        onClick = {

                                            navigator.push(BookmarkedContentScreen(currentBook?.id))

                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {

                                        Icon(
                                            painterResource(R.drawable.bookmark),
                                            contentDescription = "",
                                            tint = Color.White

                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An empty string stands in for the title until parentTitle emits.
            TitleText(
                text = parentTitle.value ?: ""
            )
            Column {
                // Only Loading and Success draw anything here. Any other state leaves the body
                // empty below the title.
                when (val state = libraryChildrenState) {
                    LibraryViewModel.LibraryChildrenState.Loading -> {
                        Box(modifier = Modifier.fillMaxSize()) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(100.dp).padding(10.dp).align(Alignment.Center),
                                color = Color.White
                            )
                        }

                    }
                    is LibraryViewModel.LibraryChildrenState.Success -> {
                        val children = state.children

                        // While the subscription handler holds any subscription ids, the list is
                        // replaced by SubscriptionDetailsView, whose callback pops this screen.
                        // TocChildCell's subscription-required path writes options to this same
                        // handler.
                        if(subscriptionsOptions?.subscriptionIds.isNullOrEmpty().not()){
                            SubscriptionDetailsView {
                                navigator.pop()
                            }
                        }else{
                            LazyColumn(modifier = Modifier.fillMaxSize()) {
                                // Rows are built lazily by index, and each row gets the whole
                                // children list plus its position instead of a single item.
                                items(children.size) { index ->
                                    TocChildrenItemContent(
                                        children,
                                        selectedToc,
                                        bookId,
                                        navigator,
                                        args,
                                        currentBook,
                                        index
                                    )
                                }
                            }
                        }
                    }
                }
            }


        }
    }
    // The busy spinner is also a dialog that cannot be dismissed, so it blocks input until
    // downloading becomes false.
    if (downloading.value) {
        Dialog(onDismissRequest = {   }) {
            CircularProgressIndicator(
                modifier = Modifier.width(100.dp).height(100.dp),
                color = Color.White
            )
        }
    }
    // An always-enabled handler makes system back pop the navigator, the same action as the header
    // back button.
    BackHandler(true) {
        navigator.pop()
    }


}

/**
 * Draws a full-width title strip in the theme's primary colour, with secondary-coloured centred
 * text and 5dp padding.
 */
@Composable
fun TitleText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary)
            .padding(5.dp),
        color = MaterialTheme.colorScheme.secondary,
        textAlign = TextAlign.Center
    )
}



/**
 * Draws one table cell whose height comes from the TableCell, with a parsed background colour,
 * optional background images, an icon, three resolved labels and a gray overlay when a
 * subscription is required. Tapping routes through accessControl when it exists, then dispatches
 * by type to a content, form or project screen, or to onItemClick.
 */
@Composable
fun TocChildCell(
    backgroundImage: String,
    backgroundColor: String,
    type: String,
    projectId: String,
    id: String,
    tableCell: TableCell,
    toc_selected: Children,
    onItemClick: (String) -> Unit = {},
    alpha: Float = 1f,
    parentId: String? = null,
    accessControl: ProjectAccessControl?,
    dataMap: Map<String, Any>
) {
    val navigator = LocalNavigator.currentOrThrow
    // Ad cells return before any remembered state or click handling is set up, and the match
    // ignores case, so "AD" and "Ad" also render AdView.
    if (type.equals("ad", ignoreCase = true)) {
        AdView(id)
        return
    }
    // One height value sizes both the outer Box and the inner Row, so the labels are centred
    // within the same height the cell occupies.
    val height = tableCell.getAdjustedCellHeight()
    val context = LocalContext.current
    var imageSize by remember { mutableStateOf(IntSize.Zero) }
    // This starts at 0.dp and is updated by onGloballyPositioned after layout. The subscription
    // overlay therefore has zero height on the first frame and grows to the cell's height once a
    // recomposition picks up the measurement.
    var measuredHeight by remember { mutableStateOf(0.dp) }
    var sizeSet by remember { mutableStateOf(false) }
    var sizeHandled by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val appContainer = LocalAppContainer.current
    val eventTrackingManager = appContainer.eventTrackingManager
    // The application object must be the App class. Otherwise the cast throws when the cell is
    // composed.
    val userProfileLiveData = context.applicationContext.applicationContext.let {
        (it as App).userProfileState
    }
    val userProfile by userProfileLiveData.observeAsState(initial = emptyMap())
    val purchasedProducts by appContainer.subscriptionPrefsManager.userPurchasedProducts.observeAsState(
        initial = emptyList()
    )

    val allSubscriptions = appContainer.subscriptionHandler.allSubscriptionsLiveData.observeAsState(emptyList())
    val subscriptionHandler = appContainer.subscriptionHandler
    // The required-subscription check is recomputed on every composition and only controls the
    // gray overlay. The tap path asks accessControl.handleFlow separately.
    val subscriptionRequired = appContainer.subscriptionPrefsManager.isSubscriptionRequired(
        allSubscriptions.value,
        accessControl
    )


    // parseColor throws on strings it cannot read, so backgroundColor must be a valid Android
    // colour string. copy replaces any alpha in that string: for example, "#80FF0000" with alpha
    // 1f becomes opaque red.
    Box(
        modifier = Modifier
            .background(Color(android.graphics.Color.parseColor(backgroundColor)).copy(alpha = alpha))
            .height(height.dp)
            .onGloballyPositioned { layoutCoordinates ->
                measuredHeight = with(density) { layoutCoordinates.size.height.toDp() }
            }
            .clickable(
                enabled = type.equals("GraphicElement", ignoreCase = true).not(),
                onClick = {
                    // Open item logic based on type
                    fun openItem(
                        eventTrackingManager: EventTrackingManager,
                        projectId: String,
                        id: String,
                        toc_selected: Children,
                        type: String,
                        parentId: String?,
                        scope: CoroutineScope,
                        navigator: Navigator,
                        onItemClick: (String) -> Unit
                    ) {
                        // The section-viewed event is recorded only when openItem is reached. The
                        // section-clicked event after the access branch is recorded on every tap
                        // of an enabled cell.
                        eventTrackingManager.trackProjectSectionViewed(projectId, id)

                        // Handle different types appropriately
                        com.fenriria.database.toc_selected = toc_selected
                        // The shared toc_selected has just been set to this cell's Children, so it
                        // holds that value whenever any branch below runs. Type matching is
                        // case-insensitive: "FILE", "Url" and "general" all open the content
                        // screen.
                        when (type.lowercase()) {
                            "file", "general", "url" -> {
                                // With a parent id, the push runs in the cell's remembered
                                // coroutine scope, which is cancelled if the cell leaves
                                // composition first. Without one, it pushes at once. The parent id
                                // itself is not passed on, so both paths open the same screen with
                                // the same args.
                                parentId?.let {
                                    // Handle navigation using coroutine scope
                                    scope.launch {
                                        navigator.push(BookProjectScreen(
                                            args = ContentScreenArgs(
                                                childId = id,
                                                projectId = projectId
                                            )
                                        ))
                                    }
                                } ?: run {
                                    navigator.push(BookProjectScreen(
                                        args = ContentScreenArgs(
                                            childId = id,
                                            projectId = projectId
                                        )
                                    ))
                                }
                            }
                            "form" -> {
                                // The form screen receives the cell's Children as its context, in
                                // addition to the child id.
                                navigator.push(FormScreen(id, formItemContext = toc_selected))
                            }
                            "project" -> {
                                // A child of type project opens a new table of contents keyed by
                                // the child's own id.
                                navigator.push(TOCScreen(id))
                            }
                            else -> {
                                // Any other type goes to the caller's callback, which by default
                                // does nothing.
                                onItemClick(id)
                            }
                        }
                    }

                    Timber.e("Item clicked: $id | $type")
                    if (accessControl != null) {
                        // handleFlow decides from the profile, purchased products and all
                        // subscriptions which callback to invoke. Both callbacks end in openItem,
                        // but the subscription-required one first stores subscription options for
                        // this project on the shared handler.
                        accessControl.handleFlow(
                            userProfile,
                            purchasedProducts,
                            openProject = {
                                openItem(
                                    eventTrackingManager,
                                    projectId,
                                    id,
                                    toc_selected,
                                    type,
                                    parentId,
                                    scope,
                                    navigator,
                                    onItemClick
                                )

                            },
                            onSubscriptionRequired = {
                                subscriptionHandler.setSubscriptionsOptionsForBook(projectId,it)
                                openItem(
                                    eventTrackingManager,
                                    projectId,
                                    id,
                                    toc_selected,
                                    type,
                                    parentId,
                                    scope,
                                    navigator,
                                    onItemClick
                                )
                            },
                            allSubscriptions = allSubscriptions.value
                        )
                    } else {
                       // Without access control the item opens directly, with no subscription
                       // check.
                       openItem(
                           eventTrackingManager,
                           projectId,
                           id,
                           toc_selected,
                           type,
                           parentId,
                           scope,
                           navigator,
                           onItemClick
                       )
                    }
                    eventTrackingManager.trackProjectSectionClicked(projectId,id)
                }
            )
    ) {
        // Background images
        if (backgroundImage.length > 12 &&
            toc_selected.coverImageShownOnTOC) {
            // The cover image is drawn only when its string is longer than 12 characters and the
            // selected entry allows covers on the TOC, so empty or short values skip it.
            val painter = rememberCacheImagePainter(backgroundImage)
            Image(
                painter = painter,
                contentDescription = "Background Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .onSizeChanged { size ->
                        if (DeviceProperties.isTablet(context).not()) {
                            // On phones only the first size report is kept, and the sizeHandled
                            // flag is shared with the second image, so whichever image reports
                            // first wins. On tablets every report is stored.
                            if (sizeHandled.not()) {
                                imageSize = size
                                sizeHandled = true
                                sizeSet = true
                            }
                        } else {
                            sizeSet = true
                            imageSize = size

                        }
                    },
                contentScale = ContentScale.FillWidth
            )

        }
        // The TableCell image uses a separate length rule (over 10 characters). Because it is
        // composed after the cover image, the Box stacks it on top.
        if (tableCell.backgroundImageUrl.length > 10) {
            Image(
                painter = rememberCacheImagePainter(tableCell.backgroundImageUrl),
                contentDescription = "Background Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .onSizeChanged { size ->
                        if (DeviceProperties.isTablet(context).not()) {
                            // This branch follows the same phone-once rule as the cover image but
                            // never sets sizeSet.
                            if (sizeHandled.not()) {
                                imageSize = size
                                sizeHandled = true
                            }
                        } else {
                            imageSize = size

                        }
                    },
                contentScale = ContentScale.FillWidth
            )
        }

        // Main content within a Row
        Row(
            modifier = Modifier
                .height(height.dp) // defined height to match parent
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing icon URL is passed as an empty string rather than hiding the icon, because
            // showIcon alone decides whether it appears.
            if (tableCell.showIcon) {
                CellIcon(iconImageUrl = tableCell.iconUrl ?: "")
            }
            // Each label is resolved against dataMap. A label absent from the TableCell becomes an
            // empty string, so TableCellTitlesView always receives three strings.
            val mainLabel = tableCell.mainLabel?.getLabelString(dataMap) ?: ""
            val secondaryLabel = tableCell.secondaryLabel?.getLabelString(dataMap) ?: ""
            val thirdLabel = tableCell.thirdLabel?.getLabelString(dataMap) ?: ""
            TableCellTitlesView(
                modifier = Modifier.fillMaxHeight(),
                tableCell = tableCell,
                firstLabel = mainLabel,
                secondLabel = secondaryLabel,
                thirdLabel = thirdLabel
            )
        }
        // Gray overlay if subscription is required
        if (subscriptionRequired) {
            // The overlay is composed last, so it covers the images and labels with 50% gray. It
            // does not block taps, which still go through the access flow.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(measuredHeight) // Use measured height for overlay
                    .background(Color.Gray.copy(alpha = 0.5f)) // Semi-transparent overlay
            )
        }
    }
}

/**
 * Draws a back arrow that pops the current screen.
 */
@Composable
fun BackButtonTOCChildren(){
    val navigator = LocalNavigator.currentOrThrow
    // Padding comes before size and clickable, so only the inner 32dp square responds to taps and
    // the 10dp margin around it does not.
    Box(
        modifier = Modifier
            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp)
            .size(32.dp)
            .clickable { navigator.pop() }
    ) {
        // The arrow auto-mirrors for right-to-left layouts and is tinted white to show on the
        // primary-coloured header.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
