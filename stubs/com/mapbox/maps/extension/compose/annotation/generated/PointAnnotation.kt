// Stand-in for the Mapbox Compose point annotations: solid clickable markers placed around the
// camera centre; a group with cluster options merges nearby markers into counted bubbles up to
// clusterMaxZoom.
package com.mapbox.maps.extension.compose.annotation.generated

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.LocalMapView
import com.mapbox.maps.extension.compose.MapPlaced
import com.mapbox.maps.extension.compose.MarkerDot
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import kotlin.math.abs
import kotlin.math.pow
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation as PointAnnotationData

@Composable
fun PointAnnotation(
    point: Point,
    iconImageBitmap: Bitmap? = null,
    onClick: (PointAnnotationData) -> Boolean = { false },
) {
    val annotation = remember(point, iconImageBitmap) {
        PointAnnotationOptions().withPoint(point).apply { iconImageBitmap?.let { withIconImage(it) } }.buildAnnotation()
    }
    // The bitmap is stored on the annotation but never drawn; Mapbox shows it as the marker's
    // icon, while this stub always draws the same dot.
    MapPlaced(point) { MarkerDot(Modifier.clickable { onClick(annotation) }) }
}

@Composable
fun PointAnnotationGroup(
    annotations: List<PointAnnotationOptions>,
    annotationConfig: AnnotationConfig? = null,
    onClick: (PointAnnotationData) -> Boolean = { false },
) {
    val mapView = LocalMapView.current ?: return
    val built = remember(annotations) { annotations.map { it.buildAnnotation() } }
    val cluster = annotationConfig?.annotationSourceOptions?.clusterOptions
    val zoom = mapView.mapboxMap.cameraState.zoom
    if (cluster == null || zoom > cluster.clusterMaxZoom) {
        built.forEach { a -> key(a.id) { MapPlaced(a.point) { MarkerDot(Modifier.clickable { onClick(a) }) } } }
        return
    }
    // Greedy clustering: a marker joins the first cluster whose first point is within the radius (dp).
    val radiusDegrees = cluster.clusterRadius / (256.0 * 2.0.pow(zoom) / 360.0)
    val groups = mutableListOf<MutableList<PointAnnotationData>>()
    built.forEach { a ->
        groups.firstOrNull {
            abs(it[0].point.longitude() - a.point.longitude()) <= radiusDegrees &&
                abs(it[0].point.latitude() - a.point.latitude()) <= radiusDegrees
        }?.add(a) ?: groups.add(mutableListOf(a))
    }
    groups.forEach { group ->
        val first = group[0]
        key(first.id) {
            if (group.size == 1) {
                MapPlaced(first.point) { MarkerDot(Modifier.clickable { onClick(first) }) }
            } else {
                val color = cluster.colorLevels.sortedByDescending { it.first }
                    .firstOrNull { group.size >= it.first }?.second ?: android.graphics.Color.BLUE
                // The bubble sits at the group's first marker, whereas Mapbox places a cluster at
                // the averaged position of its points.
                MapPlaced(first.point) {
                    Box(Modifier.size(32.dp).background(Color(color), CircleShape), contentAlignment = Alignment.Center) {
                        BasicText(group.size.toString(), style = TextStyle(color = Color.White))
                    }
                }
            }
        }
    }
}
