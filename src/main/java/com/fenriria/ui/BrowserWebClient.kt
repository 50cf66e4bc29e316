/*
 * Logs page-load progress for a WebView and, when the page was opened for an ad, reports that ad
 * as opened to the event tracker once loading finishes. The browser action given at construction
 * decides whether tracking happens; external links are only logged.
 */
package com.fenriria.ui

import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenriria.services.event_tracking.EventTrackingManager

import timber.log.Timber

class BrowserWebClient(
    val eventTrackingManager: EventTrackingManager, val browserAction: BrowserAction
) : WebViewClient() {

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        Timber.d("Page Loaded: $url")
        // Only this callback tracks an ad open, so one ad page load is reported once.
        when (browserAction) {
            is BrowserAction.AdViewAction -> {
                eventTrackingManager.trackAdOpened(
                    adId = browserAction.adId
                )
            }

            is BrowserAction.ExternalLinkAction -> {}
        }
    }

    override fun onPageCommitVisible(
        view: WebView?,
        url: String?,
    ) {
        // Logged only; no tracking happens when the page first becomes visible.
        Timber.d("Page Commit Visible: $url")
        super.onPageCommitVisible(view, url)
    }

}
