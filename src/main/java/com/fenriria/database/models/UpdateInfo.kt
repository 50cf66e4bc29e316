/*
 * Holds update metadata and reports whether the running build is outdated, supplying a fallback
 * link and description when those fields are empty.
 */
package com.fenriria.database.models

import android.content.Context

data class UpdateInfo(
    val build_num: Int = 1,
    val date_updated: Long = 0,
    val force_update: Boolean = false,
    val playstore_link: String = "",
    val update_description: String = "",
    val version_num: String = ""
) {
    fun updateRequired(versionCode: Int):Boolean{
        // The comparison is strict: with build_num 5, version code 4 requires an update but 5 does
        // not.
        return versionCode < build_num
    }
    fun getUpdateLink(context: Context): String {
        return if(playstore_link.isEmpty()) {
            "https://play.google.com/store/apps/details?id="+ context.packageName
        } else {
            playstore_link
        }
    }
    fun getUpdateDesc(): String {
        return if(update_description.isNullOrEmpty()) {
            "New update available"
        } else {
            update_description
        }
    }
}
