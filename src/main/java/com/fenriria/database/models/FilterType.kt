/*
 * Two choices for ordering a list: by name or by distance.
 */
package com.fenriria.database.models

enum class FilterType {
    ByName,
    ByDistance
}
