/*
 * Renders the details screen for one item, picked by its id and its category type, in a Compose
 * UI. Item rows come from the local Room database and the schema list comes from activity-scoped
 * view models. The schema whose id equals type decides bookmarking, comments, map style, zoom and
 * the HTML template. A details/comments tab flag switches between the rendered HTML and a comments
 * list, and the comments list reads a watched comment source. New comments are written straight to
 * Firebase Realtime Database under itemComments/type/id. Tracking calls are sent through the app
 * container's event tracking manager when the item is viewed, when a link is clicked and when
 * comments are viewed or started.
 */
package com.fenriria.ui.items

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import com.fenriria.core.AppDeepLinkAction
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.findMapSection
import com.fenriria.services.DialogHandler
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.components.FloatingButton
import com.fenriria.ui.components.rememberBitmap
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.map.AppLatLng
import com.fenriria.ui.map.LasMapType
import com.fenriria.ui.map.MapDetailsContainer
import com.fenriria.ui.projects.HtmlComposeView
import com.fenriria.ui.projects.HtmlContentType
import com.fenriria.ui.subscription.SubscriptionDetailsView
import com.fenriria.utils.extensions.shareTextViaApps
import com.fenriria.utils.getDate
import timber.log.Timber

/**
 * File-level timestamp set to System.currentTimeMillis() on every composition of ItemsDetailsPage,
 * so all instances of the page share it and each recomposition overwrites it.
 */
private var recompTime: Long = 0L

/**
 * Entry composable for an item page. id and type must match both the offline row (id plus
 * category) and the finalized map row, and type is also looked up as a schema id. When
 * hideFloatingButton is true the map keeps its marker but the floating travel button is left out.
 */
@Composable
fun ItemsDetailsPage(
    id: String,
    type: String,
    hideFloatingButton: Boolean = false
) {
    // currentOrThrow throws if no Voyager navigator is provided above this composable, so this
    // page must be shown inside a Navigator. The navigator is later used to pop the subscription
    // view and to push FormScreen.
    val navigator = LocalNavigator.currentOrThrow
    Timber.e("ItemsDetailsPage: $id || $type")
    val appContainer = LocalAppContainer.current
    val eventTrackingManager = appContainer.eventTrackingManager
    /*
     * Bookmark logic ViewModel
     */
    val viewModel: ItemDetailsViewModel = viewModel()
    // Starts from an empty list, so isBookmarked is false until the flow's first emission arrives.
    // The bookmark icon can therefore show as unfilled for a moment even for a saved item.
    val bookmarkedItems by viewModel.bookmarkedItemsFlow.collectAsState(initial = emptyList())

    // Keyed on the list, id and type, so it recomputes whenever the flow emits a new list. A match
    // needs both fields to match: an entry with id "42" and category "marina" makes page ("42",
    // "marina") bookmarked, but not page ("42", "anchorage").
    val isBookmarked = remember(bookmarkedItems, id, type) {
        bookmarkedItems.any { it.id == id && it.category == type }
    }
    /*
     * End Bookmark logic
     */
    val config = LocalAppContainer.current.appConfigManager.appConfigLiveData.observeAsState()
    config.value?.asList?.findMapSection()
    // The cast throws if the hosting activity is not an AppCompatActivity. The activity is passed
    // as the ViewModelStoreOwner below, so these view models outlive this page and are shared with
    // any other screen in the same activity.
    val activity = LocalActivity.current as AppCompatActivity
    // The shared WebView comes from the activity-scoped config view model. Because of that scope,
    // every details page in the activity hands the same webView instance to HtmlComposeView.
    val appViewModel = viewModel<AppConfigViewModel>(activity)
    val webView = appViewModel.webView
    val viewModelComments = viewModel<PostCommentViewModel>(activity)
    val itemsSchemaViewModel = viewModel<ItemsSchemasVM>(activity)
    // The initial value is an empty list, so schemasById is empty on the first frames. While it is
    // empty the schema lookup below yields null, tabs and bookmark stay hidden, and the HTML body
    // is skipped until schemas arrive.
    val itemsSchemasModel by itemsSchemaViewModel.state.observeAsState(emptyList())

    // remember keyed on type and id keeps one LiveData instance across recompositions. Without it,
    // observeAsState would get a new source and resubscribe on every recomposition.
    val commentsItems by remember(type, id) { viewModelComments.watchCommentsOffline(type, id) }
        .observeAsState(emptyList())
    // Keyed on the constant true, this fetch runs once each time the page enters composition. It
    // does not run again if id or type change while the page stays composed.
    LaunchedEffect(true) {
        viewModelComments.fetchComments(type, id)
    }

    val appDatabase = LocalAppContainer.current.roomOfflineDatabase
    val subscriptionHandler = LocalAppContainer.current.subscriptionHandler
    // Null until the subscription LiveData has a value. The branch below shows the subscription
    // view only when this value has a non-empty subscriptionIds list.
    val currentSubscription by subscriptionHandler.subscriptionsOptions.observeAsState()
    /*
     * END ViewModels
     */

    /*
     * Local Database
     */
    val itemDetailsDbValue =remember{appDatabase.offlineDao().getItemByIdAndCat(id,type)}
    // remember has no keys, so both database reads run once, synchronously, when the page first
    // composes, and they are kept afterwards. A null result means no row for that id and category,
    // and each later use falls back through safe calls.
    val itemMapDetailsDbValue = remember{appDatabase.finalizedDao().getItem(id,type)}
    Timber.e("ItemDtoModel: $itemDetailsDbValue")

    /*
     * END Local Database
     */

    /*
     * State variables
     */
    val schemasById = itemsSchemasModel.associateBy { it.id }
    LaunchedEffect(id + type) {
    }
    recompTime = System.currentTimeMillis()

    // The item's category string doubles as the schema id. For example, type "marina" selects the
    // schema with id "marina", and an unknown type leaves every schema-driven feature off.
    val itemsSchemasModelItem = schemasById[type]
    // Re-runs each time the looked-up schema changes, including the step from null to the loaded
    // schema, so the access check first receives null and then the real schema.
    LaunchedEffect(itemsSchemasModelItem) {
        viewModel.checkForAccessControl(itemsSchemasModelItem)
    }
    val userInteractions = itemsSchemasModelItem?.userInteractions
    // Combine schema and item data into the details template
    val templateRaw = SchemaTemplateHelper.getTemplate(itemsSchemasModelItem, itemDetailsDbValue, itemMapDetailsDbValue)
    var isComment by remember { mutableStateOf(false) }
    var commentTextValue by remember { mutableStateOf("") }
    val context = LocalContext.current
    val itemName = itemDetailsDbValue?.titleOrName ?: ""
    Text(itemName)
    // A missing map row gives coordinates 0.0, 0.0. The map itself is shown only when the offline
    // row asks for it, so these defaults reach the map only if that row exists without a matching
    // map row.
    val latLng = AppLatLng(itemMapDetailsDbValue?.lat ?: 0.0, itemMapDetailsDbValue?.lng ?: 0.0)
    Timber.e("ItemFinalizedModelMapDetails: $itemMapDetailsDbValue")
    // With a null icon URL, Kotlin's nullable toString() passes the literal text "null" to
    // rememberBitmap rather than skipping the call.
    val defaultMarkerMapPainter by rememberBitmap(itemMapDetailsDbValue?.iconUrl.toString())
    // The zoom is read from the private "files_prefs" store under "textzoom", with a default of
    // 30. It is read once into remembered state and handed to HtmlComposeView as its text zoom.
    val sharedPreferences = context.getSharedPreferences("files_prefs", Context.MODE_PRIVATE)
    var textZoom by remember { mutableStateOf(sharedPreferences.getInt("textzoom", 30)) }
    // True shows the HTML details and false shows the comments area. Only the two tab buttons
    // change it, and those buttons exist only when the schema allows user comments, so without
    // them the page stays on details.
    var isDetails by remember{mutableStateOf(true)}
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .background(color = Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // When the subscription value holds any id, this view replaces the entire item layout, and
        // its back action pops this screen off the navigator.
        if (currentSubscription?.subscriptionIds?.isNotEmpty() == true) {
            SubscriptionDetailsView(onBack = {
                navigator.pop()
            })
        }
        else{
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header box stacks two children: a full-width row with the header image
                // weighted to fill the space, and an action row aligned CenterEnd that overlays
                // the right side of that image row.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.primary)) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CreateHeaderImage(
                            modifier = Modifier
                                .height(35.dp)
                                .weight(1f)
                                .padding(start = 10.dp, top = 0.dp, end = 20.dp, bottom = 0.dp)
                        )
                    }
                    // The share action reads category, id and nameOrTitle from the map row, so
                    // both action buttons appear only when that row exists. The null check also
                    // lets the click lambda use the row without safe calls.
                    if (itemMapDetailsDbValue != null) {
                        Row(
                            modifier = Modifier
                                .align(alignment = Alignment.CenterEnd),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The bookmark button only toggles through the view model. The icon
                            // changes once bookmarkedItemsFlow emits the updated list and
                            // isBookmarked is recomputed.
                            if (itemsSchemasModelItem?.userInteractions?.bookmarkEnabled == true) {
                                IconButton(onClick = {
                                    viewModel.toggleBookmark(id, type)
                                }) {
                                    Icon(
                                        imageVector = if (isBookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                                        contentDescription = if (isBookmarked) "Remove Bookmark" else "Bookmark"
                                    )
                                }
                            }
                            // The shared text is the item's name, a newline, then the deep link
                            // URI built from the map row's category and id. For example, a row
                            // named "North Dock" gives "North Dock" on the first line and the item
                            // link on the second.
                            IconButton(onClick = {
                                val action = AppDeepLinkAction.Item(itemMapDetailsDbValue.category, itemMapDetailsDbValue.id)
                                context.shareTextViaApps(
                                    "${itemMapDetailsDbValue.nameOrTitle}\n${action.toUri(context)}"
                                )
                            }) {
                                Icon(Icons.Filled.Share, "")
                            }
                        }
                    }
                }
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart,
                    ) {
                    // Both values are null while the schema is missing. The map then receives
                    // whatever LasMapType.getType returns for null, and the map uses zoom 14.0
                    // while the floating button uses 10.0.
                    val mapStyle = itemsSchemasModelItem?.let { getItemMapStyle(it, itemDetailsDbValue) }
                    val mapType = LasMapType.getType(mapStyle)
                    val defaultZoom = itemsSchemasModelItem?.let { getDefaultItemZoom(it, itemDetailsDbValue) }
                    Timber.e("MapStyleItemDetails: $mapType defaultZoom: $defaultZoom")
                    itemDetailsDbValue?.let{
                        // The map and its overlay appear only when the offline row exists and its
                        // shouldDisplayOnMap flag is true. Otherwise the surrounding box holds
                        // just the tab row, if there is one.
                        if(it.shouldDisplayOnMap){
                            MapDetailsContainer(
                                latLng = latLng,
                                bitmap = defaultMarkerMapPainter,
                                zoom = defaultZoom ?: 14.0,
                                mapStyle = mapType
                            )
                            // This box and MapDetailsContainer are both children of the enclosing
                            // Box, so they are stacked. The 300.dp overlay with BottomEnd
                            // alignment places the floating button at the lower right of the map
                            // area.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (it.shouldDisplayOnMap) Modifier.height(300.dp)
                                        else Modifier.wrapContentHeight()
                                    )
                                    .padding(10.dp),
                                contentAlignment = Alignment.BottomEnd
                            ) {
                                if (!hideFloatingButton){
                                    FloatingButton(
                                        image = Icons.Filled.TravelExplore,
                                        mapStyle = mapStyle,
                                        zoom = defaultZoom ?: 10.0,
                                        lat = latLng.latitude,
                                        long = latLng.longitude
                                    )
                                }
                            }
                        }
                    }
                    // The tab row is another child of the same Box, aligned BottomCenter, so when
                    // a map is shown the tabs sit on its bottom edge.
                    if (itemsSchemasModelItem?.getAllowUserCommentsValue() == true) {/*Row with the details/comments tab buttons*/
                        Row(
                            modifier = Modifier
                                .align(alignment = Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(start = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The selected tab gets a white background and black text, and the
                            // other tab gets light gray with gray text. Labels come from the
                            // schema and are uppercased, for example "Facts" becomes "FACTS", with
                            // DETAILS and COMMENTS as the defaults.
                            TextButton(
                                modifier = Modifier
                                    .background(if (isDetails) Color.White else Color.LightGray)
                                    .height(50.dp)
                                    .padding(start = 20.dp, end = 20.dp),
                                onClick = {
                                    isDetails = true
                                },
                                content = {
                                    Text(text = (userInteractions?.buttonBarDetailsTabLabel?.uppercase() ?: "DETAILS"),
                                        color = if (isDetails) Color.Black else Color.Gray)
                                }
                            )
                            Divider(Modifier.width(1.dp))
                            TextButton(
                                modifier = Modifier
                                    .background(if (!isDetails) Color.White else Color.LightGray)
                                    .height(50.dp)
                                    .padding(start = 20.dp, end = 20.dp),
                                onClick = {
                                    isDetails = false
                                },
                                content = {
                                    Text(text = (userInteractions?.buttonBarCommentsTabLabel?.uppercase() ?: "COMMENTS"),
                                        color = if (!isDetails) Color.Black else Color.Gray)
                                }
                            )
                        }
                    }
                }
                /*-----------------------------------------------*/
                /*-----------------VIEW CHOOSER------------------*/
                templateRaw?.let {
                    // Keyed on the offline row, so a view is tracked once per loaded item while
                    // the template is present. It is not tracked again on recomposition, and
                    // nothing is sent when the row is null.
                    LaunchedEffect(itemDetailsDbValue) {
                        itemDetailsDbValue?.let {
                            eventTrackingManager.trackItemSchemaViewedRecord(
                                it.category,
                                it.id
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Each tab swaps its whole column in and out of composition. Switching to
                        // comments disposes the HTML view's composition, and switching back
                        // composes it again.
                        if (isDetails) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The HTML appears only after schemas have loaded and the template
                                // is non-empty. An empty string template leaves the details column
                                // blank.
                                if (schemasById.isNotEmpty()) {
                                    if (it.length > 0) {
                                        // The deep-link item is built from the schema id and the
                                        // item id, with empty strings when either is missing.
                                        // scriptArg carries the content reporting form id only
                                        // when reporting is enabled, and is null otherwise.
                                        HtmlComposeView(
                                            content = HtmlContentType.HtmlText(it),
                                            textZoom = textZoom,
                                            webView = webView,
                                            item = AppDeepLinkAction.Item(
                                                itemsSchemasModelItem?.id ?: "",
                                                itemDetailsDbValue?.id ?: ""
                                            ),
                                            scriptArg = if(itemsSchemasModelItem?.userInteractions?.contentReportingEnabled == true) itemsSchemasModelItem.userInteractions?.contentReportingFormId else null,
                                            onFormSubmit = { formId ->
                                                val itemContext = itemDetailsDbValue?.let { dto -> ItemDtoItemContext(dto) }
                                                if (itemsSchemasModelItem != null && itemContext != null) {
                                                    // Schema map properties are attached only when both
                                                    // the schema and the item context exist. The form is
                                                    // pushed even when itemContext is null, and then
                                                    // receives no item context.
                                                    itemContext.schemaMapProperties = itemsSchemasModelItem.dataMap
                                                }
                                                navigator.push(
                                                    FormScreen(
                                                        formId = formId,
                                                        formItemContext = itemContext,
                                                    )
                                                )
                                            },
                                            onLinkClick = { url ->
                                                itemDetailsDbValue?.let { dto ->
                                                    eventTrackingManager.trackItemSchemaRecordLinkClicked(
                                                        dto.category,
                                                        dto.id,
                                                        url
                                                    )
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        } else {

                            Column(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // While isComment is false, this branch shows a single button that
                                // leads to the schema's comment form. The inline editor in the
                                // else branch is shown only while isComment is true.
                                if (!isComment) {
                                    Button(
                                        onClick = {
                                        if (Firebase.auth.currentUser?.email.isNullOrEmpty()) {
                                            DialogHandler.showLoginRequiredDialog("You must be logged in to comment.")
                                        } else {
                                            // When the schema defines no comments form id, the
                                            // click does nothing after passing the login check,
                                            // and no tracking event is sent.
                                            itemsSchemasModelItem?.userInteractions?.commentsFormId?.let { commentsFormId ->
                                                val itemContext = itemDetailsDbValue?.let { dto -> ItemDtoItemContext(dto) }
                                                // The safe call skips this assignment when no
                                                // offline row exists. The form is still opened, just
                                                // with a null item context.
                                                itemContext?.schemaMapProperties = itemsSchemasModelItem.dataMap
                                                // The commented-record event is sent before
                                                // navigation, at the moment the user opens the form,
                                                // whether or not they later submit it.
                                                itemDetailsDbValue?.let { eventTrackingManager.trackItemSchemaCommentedRecord(it.category, it.id) }
                                                navigator.push(
                                                    FormScreen(
                                                        formId = commentsFormId,
                                                        formItemContext = itemContext,
                                                    )
                                                )
                                            }
                                        }
                                    }) {
                                        Text(userInteractions?.commentsNewRecordButtonLabel ?: "Post Comment")
                                    }
                                } else {
                                    val localContext = LocalContext.current
                                    // The inline comment editor is hidden for the waterwayguide app
                                    if(localContext.packageName.contains("waterwayguide",ignoreCase = true).not()){
                                        Column(
                                            modifier = Modifier
                                                .padding(10.dp),
                                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            // The field grows to at most three lines. The cancel
                                            // icon appears only while there is text and clears it
                                            // on tap, which also swaps the Post button back to its
                                            // grey, inactive form.
                                            OutlinedTextField(
                                                value = commentTextValue,
                                                onValueChange = { commentN ->
                                                    commentTextValue = commentN
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                                label = { Text("Comment") },
                                                trailingIcon = {
                                                    if (commentTextValue.isNotEmpty()) {
                                                        Icon(
                                                            imageVector = Icons.Filled.Cancel,
                                                            contentDescription = "",
                                                            modifier = Modifier.clickable { commentTextValue = "" },
                                                            tint = Color.DarkGray
                                                        )
                                                    }
                                                },
                                                singleLine = false,
                                                maxLines = 3,
                                                shape = RoundedCornerShape(8.dp),
                                                colors = OutlinedTextFieldDefaults.colors()
                                            )
                                            Column(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalAlignment = Alignment.End
                                            ) {
                                                Row(
                                                    horizontalArrangement = Arrangement.Start,
                                                    verticalAlignment = Alignment.Top
                                                ) {
                                                    // Returns to the Post Comment button by clearing
                                                    // isComment. The typed text stays in
                                                    // commentTextValue, so it reappears if the editor is
                                                    // shown again.
                                                    Button(onClick = { isComment = false },
                                                        colors = ButtonDefaults.buttonColors(
                                                            containerColor = Color.Gray,
                                                            contentColor = Color.Black
                                                        ),
                                                        content = {
                                                            Text("")
                                                        }
                                                    )
                                                    Text("", modifier = Modifier.width(20.dp))
                                                    // A working Post button exists only for non-empty
                                                    // text. With empty text a grey button with an empty
                                                    // click handler takes its place, so nothing is
                                                    // written.
                                                    if (commentTextValue.isNotEmpty()) {
                                                        Button(
                                                            onClick = {
                                                                val commentId =
                                                                    FirebaseDatabase.getInstance().reference
                                                                        .child("itemComments").child(type)
                                                                        .child(id).push().key.toString()
                                                                val createComment = hashMapOf(
                                                                    "userName" to FirebaseAuth.getInstance().currentUser!!.displayName.toString(),
                                                                    "userId" to FirebaseAuth.getInstance().currentUser!!.uid,
                                                                    "status" to "live",
                                                                    "body" to commentTextValue,
                                                                    "createdOn" to System.currentTimeMillis(),
                                                                    "lastUpdated" to System.currentTimeMillis(),
                                                                    "id" to commentId
                                                                )
                                                                commentTextValue = ""
                                                                val mDatabase =
                                                                    FirebaseDatabase.getInstance().reference.child(
                                                                        "itemComments"
                                                                    )
                                                                        .child(type).child(id)
                                                                        .child(commentId)
                                                                mDatabase.updateChildren(createComment)
                                                                    .addOnSuccessListener {
                                                                    }
                                                            }
                                                        ) {
                                                            Text("Post")
                                                        }
                                                    } else {
                                                        Button(
                                                            onClick = {},
                                                            colors = ButtonDefaults.buttonColors(
                                                                containerColor = Color.Gray,
                                                                contentColor = Color.Black
                                                            )
                                                        ) { Text("Post") }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // An empty comments list shows a placeholder between two hairline
                                // dividers. This is also what appears until the watched source
                                // emits its first list.
                                if (commentsItems.isEmpty()) {
                                    Divider(
                                        Modifier.height(0.5.dp),
                                        color = Color.LightGray
                                    )
                                    Text("No Comments Yet",
                                        modifier = Modifier.padding(20.dp),
                                        color = Color.Black,
                                        fontSize = 12.sp,
                                        fontStyle = FontStyle.Italic)
                                    Divider(
                                        Modifier.height(0.5.dp),
                                        color = Color.LightGray
                                    )
                                }
                                else{

                                    // This runs once each time the non-empty branch enters
                                    // composition. If the list empties and then refills, the
                                    // branch leaves and re-enters composition, so the
                                    // comment-viewed event is sent again.
                                    LaunchedEffect(true) {
                                        itemDetailsDbValue?.let { eventTrackingManager.trackItemSchemaCommentViewedRecord(it.category, itemDetailsDbValue.id) }
                                    }

                                    Divider(Modifier.height(0.5.dp),
                                        color = Color.LightGray
                                    )
                                    // Every comment is iterated, but only those whose
                                    // isCommentLive is true are drawn. Hidden comments still count
                                    // toward the list being non-empty.
                                    commentsItems.forEach { comment->
                                        if (comment.isCommentLive) {
                                            Column(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(start = 10.dp, end = 10.dp),
                                                verticalArrangement = Arrangement.Top,
                                                horizontalAlignment = Alignment.Start
                                            ) {
                                                Divider(Modifier.height(0.2.dp),
                                                    color = Color.LightGray
                                                )
                                                Row(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(top = 10.dp),
                                                    horizontalArrangement = Arrangement.SpaceBetween,
                                                    verticalAlignment = Alignment.Top
                                                ) {
                                                    Text(comment.userName, color = Color.Black,
                                                        fontWeight = FontWeight.ExtraBold,
                                                        modifier = Modifier.weight(1f).padding(end = 10.dp))
                                                }
                                                // The overall rating uses getRatingValue on a larger
                                                // 13-star, 34.dp bar. onRatingChange ignores input,
                                                // so this bar and the category bars below only
                                                // display values.
                                                comment.rating?.let {
                                                    RatingBarCompose(title = "Rating", rating = comment.getRatingValue().toFloat(), onRatingChange = { _ -> }, ratingBarSize = 34.dp, maxStars = 13, weight = FontWeight.Bold)
                                                }
                                                // A body must be longer than one character to be
                                                // shown. For example, "A" is hidden while "OK" is
                                                // displayed.
                                                if (comment.body.length > 1) {
                                                    Text(
                                                        comment.body,
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .padding(
                                                                top = 10.dp, end = 10.dp
                                                            ),
                                                        color = Color.Black,
                                                        fontSize = 14.sp,
                                                        lineHeight = 15.sp
                                                    )
                                                }
                                                // Each category bar is drawn only for values above
                                                // -1.0. A value of -1.0 or lower hides the bar,
                                                // while 0.0 still shows an empty bar. All category
                                                // bars use 12 stars at 24.dp.
                                                comment.holdingRatingValue?.let { holding ->
                                                    if (holding > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Holding",
                                                            rating = holding.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }

                                                comment.windProtectionRatingValue?.let {

                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Wind Protection",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.currentFlowRatingValue?.let {

                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Current Flow",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }

                                                comment.wakeProtectionRatingValue?.let {
                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Wake Protection",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.scenicBeautyRatingValue?.let {
                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Scenic Beauty",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.shoreAccessRatingValue?.let { sAR ->

                                                    if (sAR > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Shore Access",
                                                            rating = sAR.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.petFriendlyRatingValue?.let {
                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Pet Friendly",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.easeOfShoppingRatingValue?.let {
                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Ease of Shopping",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                comment.cellServiceRatingValue?.let {
                                                    if (it > -1.0) {
                                                        RatingBarCompose(
                                                            title = "Cell Service",
                                                            rating = it.toFloat(),
                                                            onRatingChange = { _ -> },
                                                            ratingBarSize = 24.dp,
                                                            maxStars = 12,
                                                            weight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                // The comment's creation time appears last, in
                                                // italic, on one line, and any overflow is cut with
                                                // an ellipsis.
                                                Row(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(top = 8.dp),
                                                    horizontalArrangement = Arrangement.Start,
                                                    verticalAlignment = Alignment.Top
                                                ) {
                                                    Text(
                                                        getDate(comment.createdOn.toString().toDouble(), "dd-MMMM-yyyy hh:mm a").toString(),
                                                        color = Color.Black,
                                                        fontSize = 12.sp,
                                                        fontStyle = FontStyle.Italic,
                                                        overflow = TextOverflow.Ellipsis,
                                                        maxLines = 1
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    Divider(Modifier.height(0.5.dp),
                                        color = Color.LightGray
                                    )
                                    // An empty text 30.dp tall adds space below the last comment
                                    // inside the scrolling column.
                                    Text("", modifier = Modifier.height(30.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
