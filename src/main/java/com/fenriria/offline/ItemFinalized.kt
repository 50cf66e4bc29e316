/*
 * Stores a listing item as a Room row keyed by id plus category. Distance from myLat and myLon is
 * computed on first read and cached in a field Room ignores. Each label getter swaps that distance
 * into a placeholder.
 */
package com.fenriria.offline

import androidx.room.Entity
import androidx.room.Ignore
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.utils.distance

@Entity(primaryKeys = ["id", "category"])
data class ItemFinalized(
    var id: String,
    var category: String,
    var firstLabel: String,
    var secondLabel: String,
    var thirdLabel: String,
    var background: String,
    var backgroundUrl: String,
    var iconUrl: String,
    var tags: String,
    var cellHeight: Double,
    var lastUpdated: String,
    var lat: Double,
    var lng: Double,
    var status: String,
    var mapCalloutLabel: String,
    var nameOrTitle: String
) {
    /**
     * Stays 0.0 until first read; later changes to myLat or myLon don't refresh it.
     */
    @Ignore var _distance = 0.0
    /**
     * True for any status except "inactive" in any letter case.
     */
    val activeItem: Boolean
        get() = !status.equals("inactive", ignoreCase = true)

    /**
     * An empty search matches every item, since every string contains it.
     */
    fun searchable(search: String): Boolean {
        return firstLabel.contains(search, ignoreCase = true) ||
                nameOrTitle.contains(search, ignoreCase = true) ||
                tags.contains(search, ignoreCase = true)
    }

    val distance: Double
        get() {
            // An exact distance of 0.0 looks unset and is recalculated on each read.
            if (_distance == 0.0) {
                _distance = distance(myLat, myLon, lat, lng)
            }
            return _distance
        }

    val firstLabelWithLocation: String
        get() {
            // With distance 1.5, "Cafe, __user_distance__" becomes "Cafe, 1.5 Miles away"; any ",
            // ," then shrinks to ",".
            return if (firstLabel.contains("__user_distance__")) {
                firstLabel.replace(
                    "__user_distance__",
                    "$distance Miles away"
                ).replace(", ,", ",")
            } else {
                firstLabel
            }
        }

    val secondLabelWithLocation: String
        get() {
            return if (secondLabel.contains("__user_distance__")) {
                secondLabel.replace(
                    "__user_distance__",
                    "$distance Miles away"
                ).replace(", ,", ",")
            } else {
                secondLabel
            }
        }

    val thirdLabelWithLocation: String
        get() {
            return if (thirdLabel.contains("__user_distance__")) {
                thirdLabel.replace(
                    "__user_distance__",
                    "$distance Miles away"
                ).replace(", ,", ",")
            } else {
                thirdLabel
            }
        }
}
