package com.fenriria.database

import com.fenriria.ui.home.HomeSection

val List<NavigationTab>.allTabSchemaIds: List<String>
    get() = this.flatMap {
        // Null itemSchemaIds contributes nothing, and null entries are dropped, so the result
        // never holds nulls.
        it.itemSchemaIds?.filterNotNull() ?: listOf()
    }

val List<NavigationTab>.splashImageUrl: String?
    get() {
        // Only the first splash tab counts; null when there is none.
        return this.firstOrNull { it.type == "splash" }?.splashImageUrl
    }

fun NavigationTab.asHomeSection(): HomeSection {
    // Throws if title or type is null; icon falls back to iconURL.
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
