/*
 * Fixed list of five home tabs; none sets an id, so each type string also serves as the tab id and
 * the TabType source.
 */
package com.fenriria.ui.home

val defaultHomeSections =
    listOf(
        HomeSection("Homepage", "Icons.Outlined.Home", "splash"),
        HomeSection("Library", " Icons.Outlined.Book", "library"),
        HomeSection("Items", "Icons.Outlined.ListAlt", "itemsList"),
        HomeSection("Search", "Icons.Outlined.Search", "search"),
        HomeSection("Map", "Icons.Outlined.Map", "map")
    )
