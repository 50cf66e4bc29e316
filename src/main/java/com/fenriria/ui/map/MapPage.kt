/*
 * Builds the map screen and resolves which Mapbox style a map type should use. MapPage reads
 * activity-scoped view models for app config, item schemas and map items, then lays out the map, a
 * header bar and a right-edge column of buttons. The buttons open the schema filter, map type and
 * item creation dialogs. When a marker is tapped, its item is looked up in the local database, the
 * camera is saved in the top-level lastSelectedItemPosition, and the details screen is pushed
 * after an access check. The creation flow uses either the point stored in selectedLat and
 * selectedLon, or the current camera centre when no point is set.
 */
package com.fenriria.ui.map

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.R
import com.fenriria.database.selectedLat
import com.fenriria.database.selectedLon
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.home.AppProfileImage
import com.fenriria.ui.home.CreateHeaderImage
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.items.ItemDetailsViewModel
import com.fenriria.ui.items.ItemsDetailsScreen
import com.fenriria.ui.items.ItemsSchemasVM
import com.fenriria.ui.profile.ProfileScreen
import com.mapbox.maps.CameraState
import timber.log.Timber

/**
 * Kept outside the composable so it survives recomposition and leaving this screen; it is handed
 * to MapContainer so the camera can come back to where an item was last tapped.
 */
var lastSelectedItemPosition: CameraState? = null

@Composable
fun MapPage(
    latLng: AppLatLng?,
    mapStyle: String?,
    mapZoom: Double?,
) {
    val navigator = LocalNavigator.currentOrThrow
    val viewModel: ItemDetailsViewModel = viewModel()
    var changedCameraSelection = remember { mutableStateOf<CameraState?>(null) }
    val appCompatActivity=LocalActivity.current as AppCompatActivity
    // These view models are created with the activity as owner rather than this composable's
    // scope. Any screen in the same activity that asks for these types gets the same instances.
    val currentAppConfig =  viewModel<AppConfigViewModel>(appCompatActivity)
    var appConfig = currentAppConfig.state.observeAsState(AppConfigState.Loading)
    val appConfigState = currentAppConfig.state.observeAsState(AppConfigState.Loading)
    val container = LocalAppContainer.current
    val appConfigNew = container.appConfigManager.appConfigLiveData.observeAsState().value
    // This is the first config section whose type is "map". It is null while the app config
    // LiveData has no value yet, and in that case every later lookup falls back to defaults.
    val mapSection = appConfigNew?.asList?.find { it.type == "map" }
    // The profile button shows only when the config allows it and no explicit latLng was passed
    // in. A screen opened at a fixed location therefore never shows it.
    val showProfileButton = appConfigState.value.data()?.showProfileButton(mapSection,navigator) == true && latLng == null


    val viewModelItemsSchemas = viewModel<ItemsSchemasVM>(appCompatActivity)

    val itemSchemas = viewModelItemsSchemas.state.observeAsState(emptyList())

    // Schemas are keyed by id so a tapped item's category can find its schema. If two schemas
    // share an id, the later one in the list wins.
    val itemSchemasMapById = itemSchemas.value.associateBy { it.id }


    val userCreatableSchemas = itemSchemas.value.filter {
        it.userInteractions.userCreationEnabled
    }
    // Only these schemas are offered in the filter dialog, and the filter button is hidden when
    // the list is empty.
    val mapSchemas = itemSchemas.value.filter { it.userInteractions.mapFilteringEnabled }

    val dao = LocalAppContainer.current.roomOfflineDatabase.finalizedDao();

    var mapsViewModel = viewModel<MapsViewModel>(appCompatActivity)

    val postItems = mapsViewModel.itemsList.observeAsState(listOf())
    val currentExcludedItemSchemaIds = mapsViewModel.excludedItemSchemaIdsLiveData.observeAsState(
        emptyList())
    // The collected value starts as null. MapContainer is not composed until the view model emits
    // a clustering config.
    val clusteringConfig = mapsViewModel.mapClusteringConfig.collectAsState(null)
    val clusteringConfigN = clusteringConfig.value
    Timber.e("mapClusteringConfig: $clusteringConfigN")
    var showDialog = remember { mutableStateOf(false) }
    var showMapItemsDialog = remember { mutableStateOf(false) }
    //Get Current Location
    val context= LocalContext.current
    // The device position is read here and serves two purposes: it is the map centre when latLng
    // is null, and it is the target of the my-location button.
    val storedLocation = GPSTracker(context)
    val location= AppLatLng(storedLocation.latitude,storedLocation.longitude)
    val showTypeMenus = remember { mutableStateOf(false) }
    val selectedMapType = remember { mutableStateOf<LasMapType?>(null) }
    // The map type is chosen in priority order: first the user's pick from MapTypeSelector, then
    // the mapStyle argument, then the section's default style. For example, with no pick and a
    // mapStyle of null, the type comes from mapSection's defaultMapStyle.
    val mapType = selectedMapType.value
        ?: (if (mapStyle != null) LasMapType.getType(mapStyle) else null)
        ?: LasMapType.getType(mapSection?.defaultMapStyle)

    // The filter dialog toggles single schema ids in the view model's excluded list. Its reset
    // action replaces that list with an empty one, so every schema shows again.
    if (showMapItemsDialog.value) {
        ItemSchemasFilterDialog(
            mapSchemas,
            currentExcludedItemSchemaIds.value,
            { itemSchema -> mapsViewModel.toggleExcludeItemSchemaId(itemSchema.id) },
            { mapsViewModel.excludedItemSchemaIdsLiveData.value = emptyList() },
            { showMapItemsDialog.value = false }
        )
    }

    if (showDialog.value) {

        ItemRecordSuggestionDialog({showDialog.value=false},userCreatableSchemas,{  itemSelected->
            val userCreationFormId=itemSelected.userInteractions.userCreationFormId
            // A value of 0.0 in either coordinate counts as "no point chosen". The form then opens
            // at the centre and zoom of the last camera change reported by MapContainer. If no
            // camera change has been reported yet, nothing is pushed.
            if(selectedLat==0.0 || selectedLon==0.0) {
                changedCameraSelection.value?.apply {
                    navigator.push(
                        FormScreen(
                            userCreationFormId.toString(),
                            true,
                            zoom.toDouble(),
                            itemSelected,
                            AppLatLng(
                                center.latitude(),
                                center.longitude()
                            ),
                            (if (mapStyle != null) LasMapType.getType(mapStyle) else null)
                                ?: LasMapType.getType(mapSection?.defaultMapStyle)
                        )
                    )
                }

            }
            else{
                // With a chosen point, a form is opened at that point only when the schema has a
                // non-empty creation form id.
                if(!userCreationFormId.isNullOrEmpty()) {
                    // This branch passes only the form id, the schema and the chosen point.
                    // FormScreen's other parameters keep their defaults.
                    navigator.push(
                        FormScreen(
                            userCreationFormId,
                            formItemContext = itemSelected,
                            formCoordinates = AppLatLng(selectedLat, selectedLon)
                        )
                    )
                    // The stored point is cleared only after a form was pushed. This keeps a later
                    // creation from reusing the same coordinates.
                    selectedLat=0.0
                    selectedLon = 0.0
                }
            }

        })

    }

    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            clusteringConfig.value?.let {
                // The start position is the saved lastSelectedItemPosition, with the passed latLng
                // or the device location as fallback, at zoom 10.0 unless mapZoom is given. The
                // last two lambdas handle marker taps and camera changes.
                MapContainer(
                    lastSelectedItemPosition,
                    (latLng ?: location),
                    (mapZoom ?: 10.0),
                    postItems.value,
                    mapType,
                    it,
                    { clickedItem, cameraState ->
                        val post = dao.getItem(
                            clickedItem.id.toString(),
                            clickedItem.category.toString()
                        )
                        // Items missing from the local database are ignored. The camera is stored
                        // only for items that are found, so returning to the map restores the view
                        // from that tap.
                        if (post != null) {
                            lastSelectedItemPosition = cameraState
                            val postSchema = itemSchemasMapById[post.category]
                            // Navigation to the details screen happens only inside the callback of
                            // checkForAccessControl. The schema passed may be null if the item's
                            // category matches no loaded schema.
                            viewModel.checkForAccessControl(postSchema) {
                                navigator.push(ItemsDetailsScreen(post.id, post.category))
                            }
                        }
                    },
                    { changedCameraSelection.value = it })
            }
        }
         }
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    ) {
                    // This empty 32dp box mirrors the profile button on the other side, so the
                    // weighted header image stays centred between equal margins.
                    if(showProfileButton){
                        Box(modifier = Modifier.size(32.dp))
                    }
                    CreateHeaderImage(Modifier.height(35.dp).weight(1f).padding(start = 10.dp, end = 20.dp))
                    if(showProfileButton){
                    // Profile button
                    IconButton(
                        onClick = {
                            navigator.push(ProfileScreen())
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        AppProfileImage(false, 32.dp)
                    }
            }
            }
}
        }
    // This column fills the screen and pins its buttons to the right edge, centred vertically. It
    // is emitted after the map and the header, as a sibling of both.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(end = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {
        // The button asks the view model to recentre the map on the device location read during
        // this composition.
        FloatingActionButton(
            onClick = {
                mapsViewModel.sendCenterLocationCommand(location)

            },
            modifier = Modifier
                .padding(5.dp)
               .height(42.dp).width(42.dp)
                .padding(0.dp),
            shape = CircleShape,
            containerColor = MaterialTheme.colorScheme.primary
        ) {
            ComposeIcon(
                R.drawable.mylocation,
                "contentDescription",
                MaterialTheme.colorScheme.onPrimary
            )
        }
        // Filter item Schemas
        if(mapSchemas.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))
            FloatingActionButton(
                onClick = {
                    showMapItemsDialog.value = !showMapItemsDialog.value
                },
                modifier = Modifier
                    .padding(5.dp)
                   .height(42.dp).width(42.dp)
                    .padding(0.dp),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                ComposeIcon(
                    R.drawable.layer_filter_new,
                    "contentDescription",
                    MaterialTheme.colorScheme.onPrimary
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Choosing a type stores it as the user's pick, which takes priority in the mapType chain
        // above, and also closes the menu.
        MapTypeSelector(
            showTypeMenus.value,
            { type -> selectedMapType.value = type; showTypeMenus.value = false },
            mapType,
            { showTypeMenus.value = !showTypeMenus.value })

        // User Post
       Spacer(modifier = Modifier.height(20.dp))

        // The create button appears only when at least one schema has user creation enabled. Each
        // tap toggles the suggestion dialog.
        if(userCreatableSchemas.isNotEmpty()) {
            FloatingActionButton(
                onClick = { showDialog.value = !showDialog.value },
                modifier = Modifier
                    .padding(5.dp)
                    .height(42.dp).width(42.dp)
                    .padding(0.dp),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                ComposeIcon(
                    R.drawable.post_add,
                    "contentDescription",
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

    }
}
/**
 * Each LasMapType maps to a fixed Mapbox-hosted style URI. Because the when is exhaustive over the
 * enum, adding a new type will not compile until it gets a URI here.
 */
private fun LasMapType.getMapboxUri():String{
    return when(this){
        LasMapType.Hybrid -> "mapbox://styles/mapbox/satellite-streets-v12"
        LasMapType.Vector -> "mapbox://styles/mapbox/streets-v12"
        LasMapType.Satellite -> "mapbox://styles/mapbox/satellite-v9"
    }
}
/**
 * A style URL set in the map section overrides the built-in Mapbox style for the matching type.
 * For example, Vector with a vectorMapUrl of "" or only spaces fails the isNotBlank test, so
 * streets-v12 is returned. A null section always yields the built-in style.
 */
fun LasMapType.getMapboxStyleFromMapSection(mapSection: HomeSection?): String {
    val mapBoxStyle=getMapboxUri()
    mapSection?.let {
        when (this) {
            LasMapType.Hybrid -> {
                // Each return here leaves the whole function, not just the lambda, so a non-blank
                // section URL is returned right away.
                it.hybridMapUrl?.takeIf { it.isNotBlank() }?.let {
                    return it
                }
            }

            LasMapType.Vector -> {
                it.vectorMapUrl?.takeIf { it.isNotBlank() }?.let {
                    return it
                }
            }

            LasMapType.Satellite -> {
                it.satelliteMapUrl?.takeIf { it.isNotBlank() }?.let {
                    return it
                }
            }
        }
    }

    return mapBoxStyle

}

/**
 * A drawable resource drawn as an icon in the given tint.
 */
@Composable
fun ComposeIcon(resId: Int, contentDescription: String, tint: Color) {
    Icon(painter = painterResource(id = resId), contentDescription = contentDescription, tint = tint)
}
