/*
 * Builds the search screen. A header row shows the app image and an optional profile button, and
 * below it sits a text field bound to SearchViewModel's search string. A lazy list shows the view
 * model's matching book sections, grouped by project under sticky headers, followed by its
 * categorised results. Typing calls setSearch, and the new text and results come back through the
 * view model's LiveData, which is observed as Compose state. Tapping a book section checks the
 * user's unexpired purchases against the products of the subscription covering that section, then
 * opens the book screen at that section with the current search term.
 */
package com.fenriria.ui.search

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.App
import com.fenriria.app_database.entities.SectionMetadata
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.services.UserAppSubscriptionModel
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.items.DisplayItem
import com.fenriria.ui.library.LibraryListTextWithPrice
import com.fenriria.ui.library.ProjectCardType
import com.fenriria.ui.profile.ProfileScreen
import com.fenriria.ui.projects.BookProjectScreen
import com.fenriria.ui.projects.ContentScreenArgs
import java.util.ArrayList
import timber.log.Timber

/**
 * Recomposes whenever the app config, the result lists or the search string emitted by the two
 * view models change; the section argument is only used to decide whether the profile button
 * appears.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Search(section : HomeSection?) {
    val navigator = LocalNavigator.currentOrThrow
    val appConfigViewModel: AppConfigViewModel = viewModel()
    // Starts as AppConfigState.Loading, so data() can be null until the config arrives; the elvis
    // below keeps the profile button hidden until then.
    val appConfigState by appConfigViewModel.state.observeAsState(AppConfigState.Loading)
    val appConfig = appConfigState.data()
    val showProfileButton = appConfig?.showProfileButton(section, navigator) ?: false

    val searchViewModel: SearchViewModel = viewModel()
    // The initial values (empty lists, empty string) are shown until the LiveData emits, so the
    // list starts empty and the field starts blank.
    val search = searchViewModel.items.observeAsState(listOf())
    val bookSection = searchViewModel.bookSections.observeAsState(listOf())
    val inputValue = searchViewModel.searchString.observeAsState("")

    Box(
        modifier = Modifier.fillMaxHeight().fillMaxWidth()
            .background(brush = Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, Color.Gray)))
    ) {
        Column{
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.primary),
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically,) {
                        val context = LocalContext.current
                        context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE)
                        // The 32dp spacer matches the 32dp IconButton on the right, so the
                        // weighted header image gets equal slots on both sides and stays centred;
                        // both are shown or hidden by the same flag.
                        if (showProfileButton) {
                            Box(
                                Modifier
                                .size(32.dp) // This ensures the box has a fixed size matching the icon button
                            )
                        }
                        CreateHeaderImage(modifier = Modifier.height(35.dp).weight(1f).padding(start = 10.dp, bottom = 0.dp, end = 20.dp))
                        if (showProfileButton) {
                            IconButton(onClick = { navigator.push(ProfileScreen()) }, Modifier.size(32.dp)) {
                                Icon(
                                    imageVector = Icons.Filled.Person,
                                    contentDescription = "Profile",
                                    tint = Color.Black
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(5.dp))
                    // The field shows the view model's value rather than local state, so each
                    // keystroke goes through setSearch and is displayed only once the LiveData
                    // emits it back.
                    val searchText = inputValue.value
                    TextField(
                        value = searchText,
                        onValueChange = { newText ->
                            searchViewModel.setSearch(newText)
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 0.dp
                        ),
                        placeholder = { Text("Search") },
                        singleLine = true,
                        trailingIcon = {
                            if (inputValue.value.length > 0) {
                                // Shown only while the text is non-empty; tapping it sets the
                                // search to an empty string, which also hides the icon again.
                                Icon(
                                    imageVector =  Icons.Filled.Cancel,
                                    contentDescription = "Clear Search",
                                    modifier = Modifier.clickable {
                                        searchViewModel.setSearch("")
                                    },
                                    tint = Color(0xFFC2C2C2)
                                )
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = TextFieldDefaults.colors(cursorColor = Color.Black, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                    )
                }
            }
            Column {
                LazyColumn() {
                    // Book section matches are placed before the category results. Each project's
                    // sticky header is keyed by project id, so project ids must be unique across
                    // the list, because LazyColumn rejects duplicate keys.
                    bookSection.value.forEach { bookItem ->
                        stickyHeader (key = bookItem.projectMetadata.id){
                            LibraryListTextWithPrice(bookItem.projectMetadata, ProjectCardType.Search)
                        }
                        // Each matching section of the project gets a row with a thin divider
                        // under it and receives the current search term, which the row passes on
                        // when the book opens.
                        items (bookItem.sections) { item ->
                            BookSectionItemView(bookItem, item, inputValue.value)
                            Divider(modifier = Modifier.height(0.2.dp))
                        }
                    }
                    // Category headers carry no key, so their positions rather than identities
                    // track them across recompositions.
                    search.value.forEach { categoryItem ->
                        stickyHeader {
                            Text(text = categoryItem.categoryTitle, modifier = Modifier.fillMaxWidth()
                                .background(color = MaterialTheme.colorScheme.primary).padding(horizontal =5.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                        }

                        items (categoryItem.items) { item ->
                            DisplayItem(item)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tappable row with the project's cover image and the section title. The click handler decides
 * whether to register subscription options before navigating, but navigation to the section always
 * happens, either early when an owned product is found or at the end.
 */
@Composable
fun BookSectionItemView(bookItem: BookSectionModel, sectionMetadata: SectionMetadata, searchTerm: String) {
    val navigator = LocalNavigator.currentOrThrow
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val baseUrl = "${bookItem.projectMetadata.coverImageUrl}"
    val app = context.applicationContext.applicationContext as App
    val userObj = app.userProfileState.observeAsState(mapOf())
    // Before the purchase list emits, it is empty, so no product counts as owned at that point.
    val userPurchasesState = container.subscriptionPrefsManager.userPurchasedProducts.observeAsState(emptyList<UserAppSubscriptionModel>())
    val subscriptionHandler = container.subscriptionHandler
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = {
                val subs = container.appDatabase.subscriptionDao()
                val all = subs.getAllList()
                val project = container.projectManager.getProjectMetadata(sectionMetadata.id)
                val subscriptionMetadata = project?.subscriptionsMetadata?.values?.firstOrNull {

                    // The first subscription in the project metadata whose section list contains
                    // this section's id; the lookup above also uses sectionMetadata.id. If none
                    // matches, the code goes straight to the final push.
                    it.sections.contains(sectionMetadata.id)
                }
               Timber.tag("e127631287321").e("subscriptionMetadata: $subscriptionMetadata | ${project?.title}")

                if (subscriptionMetadata != null) {
                    // Loads the stored subscription entity for that id; when it is null, no
                    // ownership check or option setup happens and the final push runs.
                    val sub = container.appDatabase.subscriptionDao().getSubscriptionEntityById(subscriptionMetadata.id)
                    if (sub != null) {
                        for (id in sub.productIdentifiers) {
                            // The set of owned products counts only purchases not marked expired.
                            // For example, identifiers [a, b] and purchases [a expired, b active]
                            // give [b], so the loop matches on b.
                            val userSubscriptions = ArrayList(userPurchasesState.value).filter { !it.expired }
                                .map { it.productId }
                            val exists = userSubscriptions.contains(id)
                            if (exists) {
                                // An owned product opens the section directly, and the labelled
                                // return ends the click handler so the push at the bottom does not
                                // run a second time.
                                navigator.push(BookProjectScreen(ContentScreenArgs(sectionMetadata.id, bookItem.projectMetadata.id, searchTerm = searchTerm)))
                                return@clickable
                            }
                        }

                        // Reached only when no identifier is owned. project is non-null here
                        // because subscriptionMetadata was taken from it. The handler gets this
                        // project id and subscription id before the unconditional push below opens
                        // the book.
                        subscriptionHandler.setSubscriptionsOptionsForBook(project!!.id, listOf(subscriptionMetadata.id))
                    }


                }

               navigator.push(BookProjectScreen(ContentScreenArgs(sectionMetadata.id, bookItem.projectMetadata.id, searchTerm = searchTerm)))

            })
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Book Cover Image
        Image(
            painter = rememberCacheImagePainter(
                imageLink = baseUrl),
            contentDescription = "Book Cover Image",
            modifier = Modifier
                .size(40.dp)
                .padding(horizontal = 10.dp)
        )
        // The weight gives the title all the width left after the 40dp cover.
        Column(modifier = Modifier.weight(1f).padding(10.dp)) {
            Text(text = sectionMetadata.title, color = Color.Black, fontSize = 16.sp)
        }
    }
}
