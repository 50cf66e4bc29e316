/*
 * Library main screen: an optional title and its projects, an empty list by default.
 */
package com.fenriria.database.models

data class LibraryMainScreen(val title:String? = null, val availableProjects:ArrayList<AvailableProject> = arrayListOf())
