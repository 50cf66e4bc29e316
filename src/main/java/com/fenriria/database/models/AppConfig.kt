package com.fenriria.database.models

import com.fenriria.ui.home.HomeSection

/**
 * Returns the first section of type "map", or null if none.
 */
fun List<HomeSection>.findMapSection(): HomeSection? {
    this.forEach {
        if (it.type == "map")
            return it
    }
    return null
}
