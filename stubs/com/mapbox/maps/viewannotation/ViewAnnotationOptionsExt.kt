// Stand-in for Mapbox Maps view annotation builder extensions.
package com.mapbox.maps.viewannotation

import com.mapbox.geojson.Geometry
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions

fun ViewAnnotationOptions.Builder.geometry(geometry: Geometry): ViewAnnotationOptions.Builder =
    apply { geo = geometry }

/**
 * Takes a single block, giving exactly one anchor; the Mapbox extension accepts several.
 */
fun ViewAnnotationOptions.Builder.annotationAnchors(
    block: ViewAnnotationAnchorConfig.Builder.() -> Unit
): ViewAnnotationOptions.Builder =
    apply { anchors = listOf(ViewAnnotationAnchorConfig.Builder().apply(block).build()) }
