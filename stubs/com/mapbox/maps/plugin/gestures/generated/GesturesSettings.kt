// Stand-in for Mapbox gestures settings; the map stand-in pans only when scrollEnabled.
package com.mapbox.maps.plugin.gestures.generated

/**
 * Unlike the Mapbox class, this stub holds only these eleven flags, with no scrollMode or
 * focalPoint settings.
 */
data class GesturesSettings(
    val pitchEnabled: Boolean,
    val rotateEnabled: Boolean,
    val scrollEnabled: Boolean,
    val quickZoomEnabled: Boolean,
    val doubleTapToZoomInEnabled: Boolean,
    val doubleTouchToZoomOutEnabled: Boolean,
    val pinchScrollEnabled: Boolean,
    val pinchToZoomDecelerationEnabled: Boolean,
    val pinchToZoomEnabled: Boolean,
    val rotateDecelerationEnabled: Boolean,
    val simultaneousRotateAndPinchToZoomEnabled: Boolean,
) {
    class Builder {
        var pitchEnabled = true
        var rotateEnabled = true
        var scrollEnabled = true
        var quickZoomEnabled = true
        var doubleTapToZoomInEnabled = true
        var doubleTouchToZoomOutEnabled = true
        var pinchScrollEnabled = true
        var pinchToZoomDecelerationEnabled = true
        var pinchToZoomEnabled = true
        var rotateDecelerationEnabled = true
        var simultaneousRotateAndPinchToZoomEnabled = true

        fun build() = GesturesSettings(
            pitchEnabled, rotateEnabled, scrollEnabled, quickZoomEnabled, doubleTapToZoomInEnabled,
            doubleTouchToZoomOutEnabled, pinchScrollEnabled, pinchToZoomDecelerationEnabled,
            pinchToZoomEnabled, rotateDecelerationEnabled, simultaneousRotateAndPinchToZoomEnabled,
        )
    }
}

fun GesturesSettings(gestureSettingsBuilder: GesturesSettings.Builder.() -> Unit): GesturesSettings =
    GesturesSettings.Builder().apply(gestureSettingsBuilder).build()
