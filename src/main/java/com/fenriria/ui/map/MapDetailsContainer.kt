/*
 * Draws a small, non-interactive Mapbox map centred on a location, with one marker, at full width
 * and a fixed height. The camera state is keyed on the location. The style comes from the passed
 * map type combined with the app config's map tab. Any tap, on the map or on the surrounding
 * modifier, runs the same onClick callback.
 */
package com.fenriria.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.TabType
import com.fenriria.database.asHomeSection
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.annotation.generated.PointAnnotation
import com.mapbox.maps.extension.compose.style.MapStyle
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import timber.log.Timber

@Composable
fun MapDetailsContainer(
    latLng: AppLatLng,
    bitmap: Bitmap?,
    zoom: Double?,
    mapStyle: LasMapType,
    heightDp: Int = 300,
    onClick: () -> Unit = {},
) {
    Timber.e("MapUDetails: $bitmap")
    // Remembered per latLng, so a new location rebuilds the camera but a changed zoom alone does
    // not.
    val state = remember(latLng) {
        MapViewportState().apply {
            setCameraOptions {
                center(latLng.toMapboxPoint())
                zoom(zoom)
            }
        }
    }
    val appContainer = LocalAppContainer.current
    val configFlow = appContainer.appConfigManager.appConfigFlow
    // Null until the config flow emits, so the style is first derived without a map section.
    val configuration = configFlow.collectAsState(initial = null).value
    val mapTypeFromConfig = configuration?.tabs?.firstOrNull { section ->
        section.tabType == TabType.Map
    }
    // Combines the given type with the map tab's section, which is null when the config or the Map
    // tab is absent.
    val mapStyleFromMapSection =
        mapStyle.getMapboxStyleFromMapSection(mapTypeFromConfig?.asHomeSection())
    val modifier = Modifier
        .fillMaxWidth()
        .height(heightDp.dp)
        .clickable(onClick = remember(onClick) { { onClick.invoke() } })
    // Both this listener and the modifier's clickable call onClick; keying remember on onClick
    // keeps each stable until the callback changes.
    val listener = remember(onClick) {
        OnMapClickListener {
            onClick.invoke()
            true
        }
    }
    // The preview map is static: every gesture is turned off.
    val gestureSettingsBuilderLambda: GesturesSettings.Builder.() -> Unit =
        remember {
            {
                this.pitchEnabled = false
                this.rotateEnabled = false

                this.scrollEnabled = false
                this.quickZoomEnabled = false


                this.doubleTapToZoomInEnabled = false
                this.doubleTouchToZoomOutEnabled = false

                /*
                * For pinch
                * */

                this.pinchScrollEnabled = false

                this.pinchToZoomDecelerationEnabled = false

                this.pinchToZoomEnabled = false

                this.rotateDecelerationEnabled = false


                this.simultaneousRotateAndPinchToZoomEnabled = false
            }
        }
    MapboxMap(
        modifier = modifier,
        gesturesSettings = GesturesSettings(gestureSettingsBuilder = gestureSettingsBuilderLambda),
        onMapClickListener = listener,
        mapViewportState = state,
        style = {
            MapStyle(mapStyleFromMapSection)
        },
    ) {
        // The marker sits at the same point as the camera centre; a null bitmap is passed through
        // unchanged.
        PointAnnotation(point = latLng.toMapboxPoint(), iconImageBitmap = bitmap)
    }
}
