// Stand-in for Mapbox Maps view annotation options: where a composable view sits on the map.
package com.mapbox.maps

import com.mapbox.geojson.Geometry

enum class ViewAnnotationAnchor { CENTER, TOP }

class ViewAnnotationAnchorConfig(val anchor: ViewAnnotationAnchor) {
    class Builder {
        private var anchor = ViewAnnotationAnchor.CENTER
        fun anchor(anchor: ViewAnnotationAnchor) = apply { this.anchor = anchor }
        fun build() = ViewAnnotationAnchorConfig(anchor)
    }
}

class ViewAnnotationOptions private constructor(
    val geometry: Geometry?,
    val variableAnchors: List<ViewAnnotationAnchorConfig>,
    val allowOverlap: Boolean,
    val ignoreCameraPadding: Boolean,
) {
    class Builder {
        /**
         * Set only through these internal fields; Mapbox's builder has public geometry() and
         * variableAnchors() methods for them.
         */
        internal var geo: Geometry? = null
        internal var anchors: List<ViewAnnotationAnchorConfig> = emptyList()
        private var allowOverlap = false
        private var ignoreCameraPadding = false
        fun allowOverlap(allow: Boolean) = apply { allowOverlap = allow }
        fun ignoreCameraPadding(ignore: Boolean) = apply { ignoreCameraPadding = ignore }
        fun build() = ViewAnnotationOptions(geo, anchors, allowOverlap, ignoreCameraPadding)
    }
}
