/*
 * Compose screens for the library's categories. CategoriesView reads the library from
 * AppConfigViewModel's LiveData, sorts its categories by position and shows one tappable row per
 * category. A tap pushes ViewCategoryScreen with that category's id. ViewCategory finds the
 * category with that id and matches its project references against LibraryViewModel's
 * mainProjectsList, then lists the matching projects under a header. Both view models are obtained
 * with the activity as owner, so every screen in that activity gets the same instances. The
 * screens assume an AppCompatActivity host and a Voyager Navigator in the composition.
 */
package com.fenriria.ui.projects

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.Categories
import com.fenriria.ui.components.BackButton
import com.fenriria.ui.components.rememberCacheImagePainter
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.library.LibraryListTextWithPrice
import com.fenriria.ui.library.LibraryViewModel

@Composable
fun CategoriesView() {
    // The cast throws if the hosting activity is not an AppCompatActivity. Passing the activity as
    // owner returns the activity-scoped view model instead of one tied to this screen.
    val context = LocalActivity.current as AppCompatActivity
    val viewModel = viewModel<AppConfigViewModel>(context)
    // observeAsState is given no initial value, so library is null until the LiveData emits, and
    // until then the list below stays empty.
    val libraryOb = viewModel.library.observeAsState()
    val library = libraryOb.value
    var categories = library?.categories
    // currentOrThrow throws when no Voyager Navigator is provided above this composable.
    val navigator = LocalNavigator.currentOrThrow


    Box(    modifier = Modifier
        .fillMaxHeight()
        .fillMaxWidth()
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    MaterialTheme.colorScheme.primary,
                    Color.Gray
                )
            )
        ),
        contentAlignment = Alignment.TopStart,
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        )

        {

            Box(modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(20.dp),
                contentAlignment = Alignment.TopStart,) {

                Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BackButton("Back")
                    CreateHeaderImage(modifier = Modifier.height(35.dp)
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 20.dp))
                }


            }

            LazyColumn {
                if (categories != null) {

                    // sortedBy is a stable sort, so categories with equal positions keep their
                    // order from the library.
                    var sortedItems = categories.sortedBy { it.position }
                    for (item in sortedItems) {
                        // Compose requires non-null keys within one LazyColumn to be unique, so
                        // two categories sharing an id would fail at layout. A null id falls back
                        // to a key based on the item's index.
                        item(key = item.id) {

                            CategoryItem(item, navigator)

                        }


                    }
                }
            }

        }



    }
}


/**
 * Shows one category's projects. It renders a LazyColumn only for a category whose id equals the
 * given id, and with the default empty id it matches only a category whose id is an empty string.
 */
@Composable
fun ViewCategory(id:String = "")
{
    val context = LocalActivity.current as AppCompatActivity
    val viewModel = viewModel<AppConfigViewModel>(context)
    val libraryOb = viewModel.library.observeAsState()
    val library = libraryOb.value
    var categories = library?.categories


    // This is the same activity as above, so LibraryViewModel is also activity-scoped and shared
    // with the library screens.
    val activity = LocalActivity.current as AppCompatActivity
    val libraryViewModel = viewModel<LibraryViewModel>(activity)
    // The empty-list initial value keeps projects.value non-null, so the filter below can run
    // before the first emission.
    val projects = libraryViewModel.mainProjectsList.observeAsState(listOf())


    Box(    modifier = Modifier
        .fillMaxHeight()
        .fillMaxWidth()
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    MaterialTheme.colorScheme.primary,
                    Color.Gray
                )
            )
        ),
        contentAlignment = Alignment.TopStart,
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            Box(modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(20.dp),
                contentAlignment = Alignment.TopStart,) {

                Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BackButton("Back")
                    CreateHeaderImage(modifier = Modifier.height(35.dp)
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 20.dp))
                }
            }

            if (categories != null) {
                // Every category is scanned. If none matches the id, only the top bar is shown,
                // and each category that does match adds its own list.
                for (item in categories.toMutableList()) {
                    if(item.id == id)
                    {
                        // For example, references B at position 2 and A at position 1 sort to [A,
                        // B]. Library projects [B, C, A] then filter to [B, A], since C is not
                        // referenced. Sorting them by their index in [A, B] gives [A, B].
                        // References missing from the library are dropped, and a null projects
                        // list leaves the screen with only the header.
                        val projectsForCategory = item.projects
                            ?.sortedBy { it?.position }
                            ?.toMutableList()

                        // Keep only the projects that belong to this category
                        val projectList = projects.value.filter { project ->
                            projectsForCategory?.any { it?.projectId == project.id } == true
                        }.sortedBy { project -> projectsForCategory?.indexOfFirst { it?.projectId == project.id } }.toMutableList()


                        // Projects appear in the category's position order.
                        LazyColumn {

                            // The header is the first list item and has no key, so it scrolls away
                            // with the projects.
                            item { CategoryHeader(item) }

                            projectList.forEach { project ->
                                item(key = project.id) {
                                    ProjectItem(project)
                                }
                            }

                        }

                    }
                }

            }
        }
    }




}

@Composable
fun TableCellBackgroundImage(url: String, cornerRadius: Double) {
    val backgroundImage = rememberCacheImagePainter(url)

    // FillWidth scales the image to the row's width and keeps its aspect ratio, so the image's
    // height decides the height of the row behind the name. The Double radius becomes dp, and
    // CategoryItem passes 0.0 for square corners.
    Image(
        painter = backgroundImage,
        contentDescription = "Background Image",
        contentScale = ContentScale.FillWidth,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(cornerRadius.dp))
    )
}

/**
 * One category row: its table cell's background (if any) behind the name; a tap opens the
 * category's books.
 */
@Composable
fun CategoryItem(category: Categories, navigator: Navigator) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navigator.push(ViewCategoryScreen(category.id ?: "")) },
        contentAlignment = Alignment.CenterStart
    ) {
        // Blank or missing URLs are skipped, so no image is requested. Box stacks its children in
        // order, so the name is drawn over the image.
        category.tableCell?.backgroundImageUrl?.takeIf { it.isNotEmpty() }?.let {
            TableCellBackgroundImage(it, 0.0)
        }
        Text(
            text = category.name ?: "",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 18.sp
        )
    }
}

/**
 * The header uses the same padding and colour as a category row, but in bold at 20sp against the
 * row's 18sp.
 */
@Composable
fun CategoryHeader(category: Categories) {
    Text(
        text = category.name ?: "",
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp
    )
}

/**
 * A book of the category, shown and opened like a library card.
 */
@Composable
fun ProjectItem(project: ProjectMetadataEntity) {
    // Price display and tap handling come from the library list's own card.
    LibraryListTextWithPrice(project)
}
