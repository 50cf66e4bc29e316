// Stand-in for Mapbox point annotations: options, the annotation, a manager keeping the ones it
// created (drawn and, when draggable, dragged by the map stand-in) and its drag listeners.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.Annotation
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import java.util.concurrent.atomic.AtomicLong

class PointAnnotationOptions {
    var point: Point? = null; private set
    var data: JsonElement? = null; private set
    var iconImageBitmap: Bitmap? = null; private set
    /**
     * Always null in this stub, which has no withTextField; Mapbox's options set the label text
     * through that method.
     */
    var textField: String? = null; private set
    var draggable = false; private set

    fun withPoint(point: Point) = apply { this.point = point }
    fun withData(data: JsonElement) = apply { this.data = data }
    fun withIconImage(bitmap: Bitmap) = apply { iconImageBitmap = bitmap }
    fun withDraggable(draggable: Boolean) = apply { this.draggable = draggable }

    internal fun buildAnnotation(): PointAnnotation =
        PointAnnotation(nextId.incrementAndGet(), requireNotNull(point) { "PointAnnotationOptions needs a point" }, this)

    private companion object {
        val nextId = AtomicLong()
    }
}

class PointAnnotation internal constructor(id: Long, point: Point, options: PointAnnotationOptions) :
    Annotation<Point>(id, point) {
    /**
     * Setting this moves the drawn marker at once via Compose state; Mapbox shows the change only
     * after the manager's update().
     */
    var point: Point
        get() = geometry
        set(value) { geometry = value }
    val data: JsonElement? = options.data
    val iconImageBitmap: Bitmap? = options.iconImageBitmap
    val textField: String? = options.textField
    val isDraggable: Boolean = options.draggable
}

interface OnPointAnnotationDragListener {
    fun onAnnotationDragStarted(annotation: Annotation<*>)
    fun onAnnotationDrag(annotation: Annotation<*>)
    fun onAnnotationDragFinished(annotation: Annotation<*>)
}

class PointAnnotationManager internal constructor(val annotationConfig: AnnotationConfig?) {
    val annotations = mutableStateListOf<PointAnnotation>()
    val dragListeners = mutableListOf<OnPointAnnotationDragListener>()

    fun create(option: PointAnnotationOptions): PointAnnotation = option.buildAnnotation().also { annotations += it }

    fun addDragListener(listener: OnPointAnnotationDragListener) {
        dragListeners += listener
    }
}

fun AnnotationPlugin.createPointAnnotationManager(annotationConfig: AnnotationConfig? = null): PointAnnotationManager =
    PointAnnotationManager(annotationConfig).also { managers += it }
