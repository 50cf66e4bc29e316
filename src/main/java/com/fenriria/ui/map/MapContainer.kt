/*
 * Draws a full-screen Mapbox map with one marker per post that has coordinates, groups markers
 * into clusters according to the tab's clustering settings, and shows an info window for the
 * tapped marker. Each marker carries its post's id and category, which a marker click uses to find
 * the post again and store it in selectedItem. InfoWindowAnnotation draws that selection, and a
 * tap on the window passes the post and the current camera to onInfoWindowClicked. Camera changes
 * go out through onCameraMove, and a user location from the activity-scoped MapsViewModel eases
 * the camera onto the user.
 */
package com.fenriria.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonObject
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.InMemoryCache
import com.fenriria.database.NavigationTab
import com.fenriria.database.R
import com.fenriria.database.TabType
import com.fenriria.database.asHomeSection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapEvents
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.annotation.ViewAnnotation
import com.mapbox.maps.extension.compose.annotation.generated.PointAnnotationGroup
import com.mapbox.maps.extension.compose.style.MapStyle
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationSourceOptions
import com.mapbox.maps.plugin.annotation.ClusterOptions
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.viewannotation.annotationAnchors
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.common.location.LocationServiceFactory
import timber.log.Timber

/**
 * The camera starts from state when it is given, or else from latLng and defaultZoom. This choice
 * is made only on the first composition.
 */
@Composable
fun MapContainer(
    state: CameraState?,
    latLng: AppLatLng,
    defaultZoom: Double,
    itemsList: List<PostDataMaps>,
    lasMapType: LasMapType,
    mapClusteringConfig: NavigationTab.ClusteringConfig,
    onInfoWindowClicked: (data: PostDataMaps, cameraState: CameraState) -> Unit,
    onCameraMove: (CameraState) -> Unit = {}
) {

    val activity = LocalActivity.current as AppCompatActivity
    // Scoping the view model to the activity lets other composables in that activity share this
    // instance and its userLocation. The cast requires the host to be an AppCompatActivity.
    val viewModel: MapsViewModel = viewModel(viewModelStoreOwner = activity)
    val context = LocalContext.current
    val density = LocalDensity.current
    val markerSizeDp = 28.dp
    // For example, at a density of 2.0 the 28dp marker becomes 56 pixels.
    val markerSizePx = with(density) { markerSizeDp.toPx() }

    // This pin is decoded and scaled to a square of markerSizePx pixels, with filtering. It is the
    // marker icon for any post whose cached icon is missing.
    val iconBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.currentpin)
    val scaledIconBitmap = Bitmap.createScaledBitmap(iconBitmap, markerSizePx.toInt(), markerSizePx.toInt(), true)
    val userLocation by viewModel.userLocation.observeAsState(null)

    // State to keep track of the item for which the InfoWindow should be shown
    var selectedItem by remember { mutableStateOf<PostDataMaps?>(null) }
    var lastCameraMove by remember { mutableStateOf<Long?>(null) }

    Timber.e("MapU " + selectedItem)
    // Prepare annotation options for all markers that have coordinates
    val pointAnnotationOptions =
        remember(itemsList) {
            // Posts missing either coordinate get no marker. Point.fromLngLat takes longitude
            // first, so the order here is lng, then lat.
            itemsList.filter { it.lat != null && it.lng != null }.map {
                val point = Point.fromLngLat(it.lng!!, it.lat!!)

                // The cache key is iconUrl.toString(), so a null URL becomes the text "null". A
                // null result falls back to scaledIconBitmap.
                val image =
                    InMemoryCache.getBitmap(it.iconUrl.toString(), context)

                // The click handler reads id and category back from this data to find the post.
                // Both fields are compared, so two posts that share an id but differ in category
                // stay apart.
                val jsonObject =
                    JsonObject().apply {
                        addProperty("id", it.id)
                        addProperty("category", it.category)
                    }

                PointAnnotationOptions()
                    .withPoint(point)
                    .withData(jsonObject)
                    .withIconImage(image ?: scaledIconBitmap)
            }
        }

    val mapState =
        remember {
            // This is remembered without keys, so later changes to state, latLng or defaultZoom do
            // not move the camera.
            MapViewportState().apply {
                setCameraOptions {
                    val point = state?.center ?: latLng.toMapboxPoint()
                    center(point)
                    zoom(state?.zoom ?: defaultZoom)
                }
            }
        }


    val appConfigManager = LocalAppContainer.current.appConfigManager
    val appConfig by appConfigManager.appConfigFlow.collectAsState(initial = null)

    // appConfig starts as null. Until it emits, navTab and homeSection are null, and
    // getMapboxStyleFromMapSection receives null.
    val navTab = appConfig?.tabs?.firstOrNull { it.tabType == TabType.Map }
    val homeSection = navTab?.asHomeSection()
    Timber.e("LAS Map Type: " + lasMapType + ", " + navTab + " | " + appConfig?.tabs )
    val mapStyle = lasMapType.getMapboxStyleFromMapSection(homeSection)

    MapboxMap(
        modifier = Modifier.fillMaxSize(),
        mapViewportState = mapState,
        mapEvents = MapEvents(onCameraChanged = remember(onCameraMove) {
            // Keying on onCameraMove rebuilds the callback whenever the caller passes a new lambda
            // instance. That keeps the callback from calling a stale one.
            CameraChangedCallback { e ->
                lastCameraMove = System.currentTimeMillis()
                onCameraMove(e.cameraState)
            }
        }),
        style = {
            MapStyle(style = mapStyle)
        }
    ) {

        // This effect reruns each time userLocation changes. For a non-null location it eases to
        // zoom 15 on that point, then clears the view model's center command.
        MapEffect(userLocation) { mapView ->
            val loc = userLocation
            if (loc != null) {
                val cameraOptions = CameraOptions.Builder()
                    .center(Point.fromLngLat(loc.longitude, loc.latitude))
                    .zoom(15.0)
                    .build()
                mapState.easeTo(cameraOptions)
                viewModel.clearCenterLocationCommand()
            }
        }

        // The constant key runs this setup once for the map. It reports the initial camera right
        // away, so the caller has a state before the user moves the map.
        MapEffect(true) { mapView ->
            onCameraMove(mapView.mapboxMap.cameraState)
            mapView.mapboxMap.addOnMapClickListener { point ->
                Timber.e("Clicked on Map: " + System.currentTimeMillis())
                // A map click closes the open info window unless its coordinates exactly equal the
                // selected marker's coordinates.
                selectedItem?.let {
                    val markerPoint = Point.fromLngLat(it.lng!!, it.lat!!)
                    if (markerPoint.latitude() != point.latitude() || markerPoint.longitude() != point.longitude()) {
                        selectedItem = null
                    }
                }
                // Returning false leaves the click unconsumed, so other map click listeners still
                // receive it.
                false

            }
            // Create the location provider
            LocationServiceFactory.getOrCreate().getDeviceLocationProvider(null).apply {
                if (isValue) {
                    val locationProvider = value!!
                } else {
                    Timber.e("Failed to get device location provider")
                }
            }

            // createDefault2DPuck(true) draws the location puck with a bearing indicator. COURSE
            // points that indicator along the direction of travel.
            mapView.location.setLocationPuck(
                createDefault2DPuck(true)
            )
            mapView.location.enabled = true
            mapView.location.puckBearing = PuckBearing.COURSE

        }

        // Keying on selectedItem rebuilds the info window whenever the selection changes, so no
        // view annotation state carries over from the previous item.
        key(selectedItem) {
            InfoWindowAnnotation(selectedItem, mapState, onInfoWindowClicked)
        }

        // Marker clicks return true and are consumed here. Clicks on empty map go to the map click
        // listener above.
        PointAnnotationGroup(
            annotations = pointAnnotationOptions,
            annotationConfig = AnnotationConfig(
                annotationSourceOptions = AnnotationSourceOptions(
                    clusterOptions = mapClusteringConfig.toClusterOptions()
                )
            ),
            onClick = { marker ->
                val id = marker.data?.asJsonObject?.get("id")?.asString
                val category = marker.data?.asJsonObject?.get("category")?.asString

                // Mark as clicked
                selectedItem = itemsList.firstOrNull { it.id == id && it.category == category }

                true // Return true to indicate click is handled
            }
        )

    }

}
/**
 * Returns null when clustering is disabled, which leaves markers unclustered. Otherwise
 * maxClusterZoom sets the highest zoom at which clusters still form, and diameter is passed as the
 * cluster radius.
 */
fun NavigationTab.ClusteringConfig.toClusterOptions(): ClusterOptions? {
    if (!enabled) return null

    val maxZoom: Long = maxClusterZoom.toLong()
    val radius: Long = diameter.toLong()

    // Each pair is a point-count threshold and a color. All four thresholds use bubbleColor, so
    // clusters of 10 or 250 points look the same.
    val baseColors = listOf(
        200 to bubbleColor,
        100 to bubbleColor,
        50 to bubbleColor,
        0 to bubbleColor
    )

    return ClusterOptions(
        clusterRadius = radius,
        clusterMaxZoom = maxZoom,
        colorLevels = baseColors
    )
}

@OptIn(MapboxExperimental::class)
@Composable
private fun InfoWindowAnnotation(
    selectedItem: PostDataMaps?,
    mapState: MapViewportState,
    onInfoWindowClicked: (
        data: PostDataMaps,
        cameraState: CameraState,
    ) -> Unit,
) {
    // With no selection, nothing is drawn.
    if (selectedItem != null) {
        // A selection comes from a marker click, and markers exist only for posts with both
        // coordinates.
        val point = Point.fromLngLat(selectedItem.lng!!, selectedItem.lat!!)
        val viewAnnotation = ViewAnnotationOptions.Builder()
            .geometry(point)
            .annotationAnchors {
                // Anchoring at TOP puts the window's top edge on the marker point, so the window
                // hangs below the marker.
                anchor(ViewAnnotationAnchor.TOP)
            }
            .allowOverlap(true)
            .ignoreCameraPadding(true)
            .build()

        ViewAnnotation(
            options = viewAnnotation,
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .background(Color.White)
                    .clickable {
                        // Before the map has reported a camera, cameraState is null and the tap is
                        // ignored.
                        val camera = mapState.cameraState
                        if (camera != null) {
                            onInfoWindowClicked.invoke(selectedItem, camera)
                        }
                    }
                    .padding(16.dp)
            ) {
                Text(
                    text = selectedItem.getMapLabel(),
                    fontWeight = FontWeight.Bold,
                    style = TextStyle(color = Color.Black)
                )

                Spacer(Modifier.padding(4.dp))

                Text(
                    text = "Tap to view Details",
                    style = TextStyle(color = Color(0xFF666666)),
                )
            }
        }
    }
}
