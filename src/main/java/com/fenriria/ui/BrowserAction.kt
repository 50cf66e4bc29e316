/*
 * Browser requests, each passing its own URL up as the shared url.
 */
package com.fenriria.ui

sealed class BrowserAction(val url: String) {
    data class ExternalLinkAction(val externalUrl: String) : BrowserAction(externalUrl)
    data class AdViewAction(val adUrl: String, val adId: String) : BrowserAction(adUrl)
}
