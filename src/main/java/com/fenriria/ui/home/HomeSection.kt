/*
 * Parcelable tab description holding a title, icon string, type and optional project and map
 * fields; @Parcelize generates the parceling code.
 */
package com.fenriria.ui.home

import android.os.Parcelable
import com.fenriria.database.TabType
import kotlinx.parcelize.Parcelize

@Parcelize
data class HomeSection(
    val title: String,
    val iconUrl: String,
    val type: String,
    val projectId: String? = null,
    val id: String? = null,
    val defaultMapStyle: String? = null,
    val vectorMapUrl: String? = null,
    val satelliteMapUrl: String? = null,
    val hybridMapUrl: String? = null
) : Parcelable {
    /**
     * Falls back to type when id is null, so type "map" without an id gives "map".
     */
    val tabId: String
        get() = id ?: type
    val tabType: TabType
        get() = TabType.fromString(type)
}
