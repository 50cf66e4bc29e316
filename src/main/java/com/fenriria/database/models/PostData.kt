/*
 * Holds the display and location data for one post and works out its distance from the current
 * location on demand. The constructor copies every argument into a mutable property. distance
 * reads the shared myLat and myLon only when it computes a value, and keeps the result in
 * _distance.
 */
package com.fenriria.database.models

import com.fenriria.database.myLat
import com.fenriria.database.myLon
import com.fenriria.utils.distance

class PostData(firstLabel: String?, secondLabel: String?, iconUrl: String?, backgroundUrl: String?, containerColor: String?, oneline: Boolean?, details: String?, lat: Double?, lng: Double?, tags: String?, firstlabelfontSize: Double?, secondlabelfontSize: Double?, firstLabelFontColor: String?, secondLabelFontColor: String?, cellHeight: Double?, lastUpdated: Double,id: String)  {
    var firstLabel: String? = null
    var secondLabel: String? = null
    var iconUrl: String? = null
    var backgroundUrl: String? = null
    var containerColor: String? = null
    var oneline: Boolean? = true
    var details: String? = null
    /**
     * The 0.0 initializer is always replaced in init by the lat argument, which may be null.
     */
    var lat: Double? = 0.0
    var lng: Double? = null
    var tags: String? = null
    var firstlabelfontSize: Double? = null
    var secondlabelfontSize: Double? = null
    var firstLabelFontColor: String? = null
    var secondLabelFontColor: String? = null
    var cellHeight: Double? = null
    var lastUpdated: Double? = null
    var id: String? = null
    // Cached distance to the current location; 0.0 means not computed yet
    private var _distance: Double = 0.0
    init {
        this.firstLabel = firstLabel
        this.secondLabel = secondLabel
        this.iconUrl = iconUrl
        this.backgroundUrl = backgroundUrl
        this.oneline = oneline
        this.details = details
        this.lat = lat
        this.lng = lng
        this.tags = tags
        this.firstlabelfontSize = firstlabelfontSize
        this.secondlabelfontSize = secondlabelfontSize
        this.firstLabelFontColor = firstLabelFontColor
        this.secondLabelFontColor = secondLabelFontColor
        this.cellHeight = cellHeight
        this.lastUpdated = lastUpdated
        this.id = id
        this.containerColor = containerColor
    }

    public val distance: Double
        get() {
            // With lat or lng null, this returns 0.0 without computing anything. A result of
            // exactly 0.0 looks the same as not computed, so it is computed again on every read. A
            // nonzero result stays cached even if lat, lng, myLat or myLon change later.
            if (lat != null && lng != null && _distance == 0.0) {
                _distance = distance(myLat,myLon,this.lat!!,this.lng!!)
            }
            return _distance
        }
}
