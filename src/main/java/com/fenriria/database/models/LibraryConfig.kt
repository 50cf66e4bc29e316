/*
 * Library settings: the full project list, an optional main screen and optional texts; all fields
 * have defaults.
 */
package com.fenriria.database.models

data class LibraryConfig(
    val allAvailableProjects:ArrayList<AvailableProject> = arrayListOf(),
    val mainscreen:LibraryMainScreen? = null,
    val categorySelectorText:String? = null,
    val toggleStoreText:String? = null,
    val toggleUserText:String? = null,
)
