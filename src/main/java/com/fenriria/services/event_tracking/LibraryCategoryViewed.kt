/*
 * Passes InAppEvent a name nested under "app.view[library]" that carries the category id.
 */
package com.fenriria.services.event_tracking

data class LibraryCategoryViewed(val id: String) : InAppEvent("app.view[library].category[$id].viewed")
