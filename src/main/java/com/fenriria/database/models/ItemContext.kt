/*
 * Parcelable base for items that carry a data map and optional schema properties.
 */
package com.fenriria.database.models

import android.os.Parcelable

abstract class ItemContext: Parcelable {
    var schemaMapProperties: Map<String, Any>? =null
    abstract val dataMap: Map<String, Any>?
    val iconUrl: String? get(){
        // Only ItemsSchemasModel supplies an icon URL; every other subclass gets null.
        return when (this) {
            is ItemsSchemasModel -> this.iconImageUrl

            else -> null
        }
    }
}
