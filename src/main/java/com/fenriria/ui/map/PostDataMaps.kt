package com.fenriria.ui.map

data class PostDataMaps(
    var firstLabel: String? = null,
    var iconUrl: String? = null,
    var category: String? = null,
    var lat: Double? = 0.0,
    var lng: Double? = 0.0,
    var lastUpdated: Double? = null,
    var id: String? = null,
    val mapCalloutLabel: String,
)

{
  // Falls back to firstLabel when the callout label is blank or the literal text "null".
  fun getMapLabel() =
      if (mapCalloutLabel.trim().toString() == "null") firstLabel
          ?: "" else mapCalloutLabel.trim().ifEmpty { firstLabel ?: "" }


  /**
   * Exact Double comparison: both coordinates must match exactly, and a null lat or lng never
   * matches.
   */
  fun onSameLocation(latitude: Double, longitude: Double) =
      latitude == lat && longitude == lng
}
