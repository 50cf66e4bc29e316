/*
 * Describes one navigation tab as read from Firebase or Gson, with every field nullable or
 * defaulted so a missing key never fails parsing. Raw strings are turned into typed views on
 * access: the tab type, a grouping mode and a clustering setup that falls back to built-in
 * defaults field by field. List extensions gather schema ids and the splash image across all tabs,
 * and asHomeSection converts one tab into the home screen model.
 */
package com.fenriria.database

import android.graphics.Color
import com.google.firebase.database.PropertyName
import com.google.gson.annotations.SerializedName
import com.fenriria.ui.home.HomeSection
import com.fenriria.utils.extensions.toColor

data class NavigationTab(
    val iconURL: String? = null,
    @PropertyName("iconUrl") @SerializedName("iconUrl") val icon: String? = null,
    val id: String? = null,
    val projectId: String? = null,
    val splashImageUrl: String? = null,
    val title: String? = null,
    val position: Int = 0,
    val type: String? = null,
    val grouping: String? = null,
    val itemSchemaIds: ArrayList<String>? = null,
    val accountButtonTabIdx: Int? = null,
    val projectIds: ArrayList<String>? = null,
    val defaultMapStyle: String? = null,
    val vectorMapUrl: String? = null,
    val satelliteMapUrl: String? = null,
    val hybridMapUrl: String? = null,
    val clusteringEnabled: Boolean = false,
    val clusteringDiameter: Int? = ClusteringConfig.DEFAULT.diameter,
    val clusteringBubbleColor: String? = null,
    val clusteringMaxZoom: Int? = null
) {
    val tabType: TabType get() = TabType.fromString(this.type)

    /**
     * Built once on first access. Each null setting falls back to its DEFAULT value, so a null
     * clusteringMaxZoom gives 7. A color string that toColor turns into null also falls back.
     */
    val clusteringConfig: ClusteringConfig by lazy {
        ClusteringConfig(
            enabled = clusteringEnabled,
            diameter = clusteringDiameter ?: ClusteringConfig.DEFAULT.diameter,
            bubbleColor = clusteringBubbleColor?.toColor() ?: ClusteringConfig.DEFAULT.bubbleColor,
            maxClusterZoom = clusteringMaxZoom ?: ClusteringConfig.DEFAULT.maxClusterZoom
        )
    }

    val isLibrary get() = tabType == TabType.Library
    val isSearch get() = tabType == TabType.Search

    /**
     * Returns the GroupingType enum matching this tab's grouping value.
     */
    val groupingType: GroupingType
        get() = when (grouping) {
            "oneList" -> GroupingType.OneList
            "bySchema" -> GroupingType.BySchema
            "collapseIntoSections" -> GroupingType.CollapsedIntoSections
            else -> GroupingType.BySchema
        }

    enum class GroupingType {
        BySchema,
        OneList,
        CollapsedIntoSections,
    }

    data class ClusteringConfig(
        val enabled: Boolean,
        val diameter: Int,
        val bubbleColor: Int,
        val maxClusterZoom: Int,
    ) {
        companion object {
            val DEFAULT = ClusteringConfig(
                enabled = false,
                diameter = 125,
                bubbleColor = Color.argb(102, 0, 0, 255),
                maxClusterZoom = 7,
            )
        }
    }
}

val List<NavigationTab>.allTabSchemaIds: List<String>
    get() = this.flatMap {
        // Null ids and null lists contribute nothing, and duplicates across tabs are kept.
        it.itemSchemaIds?.filterNotNull() ?: listOf()
    }

val List<NavigationTab>.splashImageUrl: String?
    get() {
        // Matches the raw type string and returns null when no tab has that type.
        return this.firstOrNull { it.type == "splash" }?.splashImageUrl
    }

fun NavigationTab.asHomeSection(): HomeSection {
    // Throws if title or type is null. If both icon fields are null, the icon becomes the text
    // "null".
    return HomeSection(
        this.title!!,
        this.icon ?: this.iconURL.toString(),
        this.type!!,
        this.projectId,
        this.id,
        this.defaultMapStyle,
        this.vectorMapUrl,
        this.satelliteMapUrl,
        this.hybridMapUrl

    )
}
