/*
 * Holds one content entry mapped from the Firebase Realtime Database. Unknown stored properties
 * are ignored, and several fields are typed Any? so that values stored with differing types still
 * map.
 */
package com.fenriria.database.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class ContentModel(
    val body: Any? = null,
    val createdDate: Any? = null,
    val headerImageUrl: String = "",
    val id: String? = null,
    val lastUpdated: Any? = null,
    val showTitleOnTOC: Boolean? = true,
    val showTitleOnHeader: Any? = null,
    val tags: String? = null,
    val title: String? = null,
    val tocImageUrl: String? = null,
    val type: String? = null,

)
{
    /**
     * Null gives true and a Boolean is returned as is. Any other value is true only if its text is
     * "true", "yes" or "null", ignoring case, so "Yes" gives true while "no" or 1 gives false.
     */
    fun getShouldShowTitleONHeader(): Boolean {
        if(showTitleOnHeader == null){
            return true
        }
        return if (showTitleOnHeader is Boolean) {
            showTitleOnHeader
        }
        else{
            this.showTitleOnHeader.toString().equals("true", true) ||
                    this.showTitleOnHeader.toString().equals("yes", true) ||
                    this.showTitleOnHeader.toString().equals("null", true)
        }
    }
}
