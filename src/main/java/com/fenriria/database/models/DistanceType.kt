/*
 * Fixed set of distance choices, each paired with a short text label.
 */
package com.fenriria.database.models

enum class DistanceType(val label: String) {
    All(label = "All"),
    TenMi(label = "10mi"),
    FiftyMi(label = "50mi"),
    HundredMi(label = "100mi")
}
