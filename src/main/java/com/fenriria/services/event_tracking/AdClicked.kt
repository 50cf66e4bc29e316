/*
 * Ad click event; AdClicked("42") passes the name "ad[42].clicked" to InAppEvent.
 */
package com.fenriria.services.event_tracking

data class AdClicked(val adId: String): InAppEvent("ad[${adId}].clicked")
