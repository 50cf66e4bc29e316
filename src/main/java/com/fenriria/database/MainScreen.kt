/*
 * Holds the main screen's title and projects; Firebase skips unknown keys.
 */
package com.fenriria.database

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class MainScreen(
        val availableProjects: ArrayList<Projects>? = null,
        val title: String? = null,

)
