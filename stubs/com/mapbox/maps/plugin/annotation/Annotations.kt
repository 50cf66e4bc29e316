// Stand-in for the Mapbox annotation plugin: annotation base type, the plugin holding the managers
// created on a map (the map stand-in draws their annotations), and the annotation/cluster config.
package com.mapbox.maps.plugin.annotation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mapbox.geojson.Geometry
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

abstract class Annotation<T : Geometry>(val id: Long, geometry: T) {
    var geometry: T by mutableStateOf(geometry)
}

class AnnotationPlugin internal constructor() {
    val managers = mutableStateListOf<PointAnnotationManager>()
}

val MapView.annotations: AnnotationPlugin get() = annotationPlugin

data class ClusterOptions(
    val clusterRadius: Long = 50,
    val clusterMaxZoom: Long = 14,
    /** (minimum point count, ARGB colour) pairs for the cluster bubbles. */
    val colorLevels: List<Pair<Int, Int>> = listOf(0 to android.graphics.Color.BLUE),
)

data class AnnotationSourceOptions(val clusterOptions: ClusterOptions? = null)

data class AnnotationConfig(val annotationSourceOptions: AnnotationSourceOptions? = null)
