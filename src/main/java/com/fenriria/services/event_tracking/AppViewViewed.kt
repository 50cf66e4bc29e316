/*
 * Screen view event; AppViewViewed("home") yields the name "app.view[home].viewed".
 */
package com.fenriria.services.event_tracking

data class AppViewViewed(val view: String): InAppEvent("app.view[${view}].viewed")
