/*
 * Ad open event whose name embeds the ad id, e.g. "ad[42].opened".
 */
package com.fenriria.services.event_tracking

data class AdOpened(val adId: String): InAppEvent("ad[${adId}].opened")
