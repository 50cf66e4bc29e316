/*
 * Shows a library screen with two tabs, each backed by a project list from a shared view model,
 * and stores a chosen project id in shared preferences. Library reads label texts from
 * AppConfigViewModel and both lists from LibraryViewModel. A remembered tab index picks which list
 * feeds the scrolling column, and a categories entry at the top of that column opens
 * CategoriesScreen. getLastSavedProjectId and saveLastSavedProjectId use the same preferences file
 * and key, and a blank stored value reads back as null.
 */
package com.fenriria.ui.library

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.ui.projects.CategoriesScreen

@Composable
fun Library() {



    val navigator = LocalNavigator.currentOrThrow
    val appContainer = LocalAppContainer.current
    val eventTrackingManager=appContainer.eventTrackingManager

    val activity =  LocalActivity.current as AppCompatActivity
    // Both view models are scoped to the activity rather than to this composable, so other screens
    // in the same activity get the same instances and the same loaded lists.
    val appConfigModel: AppConfigViewModel = viewModel(viewModelStoreOwner = activity)
    val libraryModel: LibraryViewModel = viewModel(viewModelStoreOwner = activity)


    // With no initial value this is null until the config first emits, which is why every field
    // read below uses a safe call and a fallback text.
    val library by appConfigModel.library.observeAsState()


    val categoriesTitle=library?.categorySelectorText

    // Tab index: 0 shows mainProjectsList and 1 shows myProjectsList, matching the positions in
    // texts below.
    var isSelected by remember { mutableStateOf(0) }

    val toggleStoreText=library?.toggleStoreText?:"Store"
    val toggleUserText=library?.toggleUserText?:"My Books"
    // The order of this list fixes the tab indices. Index 0 is the store label and index 1 is the
    // user label, so clicking the first tab sets isSelected to 0.
    val texts = listOf(toggleStoreText,toggleUserText)

    // Both lists start empty, so the screen can compose before any data arrives.
    val mainProjectsList  by libraryModel.mainProjectsList.observeAsState(emptyList())
    val myProjectsList  by libraryModel.myProjectsList.observeAsState(emptyList())

    val resource by libraryModel.currentProjectResource.observeAsState()


    val container = LocalAppContainer.current

    // The constant key makes the view event fire once when Library enters composition, not on
    // every recomposition.
    LaunchedEffect (true) {
        eventTrackingManager.trackAppViewViewed( "library")

    }

    val projectsList= if(isSelected==0){
        mainProjectsList
    }else{
        myProjectsList
    }

    Box(
        Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors =
                        listOf(MaterialTheme.colorScheme.primary, Color.Gray)
                )
            )
    ) {



        BackHandler(enabled = false) {
            activity.finishAffinity()
        }
        val context= LocalContext.current
        val lastSavedProjectId=context.getLastSavedProjectId()
        var lastSavedProject:ProjectMetadataEntity?=null
        for(project in projectsList){
            if(project.id==lastSavedProjectId) {
                lastSavedProject=project
                break
            }
        }

        // The spinner shows only for an empty store tab. An empty "My Books" tab (isSelected = 1)
        // still draws the header and the categories entry, with no books under it.
        if(projectsList.isEmpty() && isSelected==0){
            Box(modifier=Modifier.fillMaxSize()){
                CircularProgressIndicator(modifier=Modifier.align(Alignment.Center))
            }
        }else{


            Column(modifier=Modifier.fillMaxSize()){



                Box(modifier=Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(MaterialTheme.colorScheme.primary)
                    ){

                    val colorDef=Color(0xFFD0D0D0)


                    Row(modifier=Modifier
                        .width(300.dp)
                        .height(48.dp)
                        .align(Alignment.Center)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(4.dp))

                        .background(colorDef), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {


                            // Each tab gets weight 1f, so the two tabs split the 300dp row
                            // equally. A click sets isSelected, and the recomposition changes the
                            // highlight, the bold text and the list shown.
                            texts.forEachIndexed { index, text ->
                                Box(modifier=Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .padding(2.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(if (isSelected==index) Color.White else colorDef)
                                    .clickable { isSelected=index }
                                    ) {

                                    val upperText=text.uppercase()

                                    Text(text=upperText, modifier=Modifier.align(Alignment.Center).padding(5.dp), color = Color.Black,
                                        fontWeight = if(isSelected==index){
                                            FontWeight.Bold
                                        }else{
                                            FontWeight.Normal
                                        })

                                }
                            }
                    }


                }


                // weight(1f) makes the list fill the height left under the 80dp header, so it
                // scrolls inside the screen.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {


                    item {
                        CategoriesButton( categoriesTitle?:"See Categories") {
                            navigator.push(CategoriesScreen())
                        }
                   }



                    items(projectsList){ book ->

                        LibraryListTextWithPrice(book)

                    }



                }


            }
        }


    }






}


/**
 * Returns null both when the key is absent (the "" default) and when the stored id is blank, so
 * callers only need one null check.
 */
fun Context.getLastSavedProjectId(): String? {
    val projectId = getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getString(
        "selectedProjectId",
        ""
    )
    if(projectId.isNullOrBlank()){
        return null
    }else{
        return projectId
    }
}

fun Context.saveLastSavedProjectId(projectId: String) {
    val prefs = getSharedPreferences("appPrefs", Context.MODE_PRIVATE)
    // commit = true writes the value synchronously, so it is on disk when this function returns.
    prefs.edit(commit = true) {
        putString("selectedProjectId", projectId)
    }
}

/**
 * The "See Categories" entry at the top of the library list; the title comes from the config.
 */
@Composable
fun CategoriesButton(title: String, onClick: () -> Unit) {
    // The 10dp padding before clip acts as an outer margin. The 15dp padding after clickable
    // insets the title inside the colored, tappable area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.primary)
            .clickable { onClick() }
            .padding(15.dp)
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold
        )
    }
}
