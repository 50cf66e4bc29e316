/*
 * Exposes two methods to JavaScript in a web page; each logs the ad id it receives and passes it
 * unchanged to its constructor callback, handleAd to handleAdView and handleAdClick to
 * handleClick.
 */
package com.fenriria.ui.projects

import android.content.Context
import android.webkit.JavascriptInterface
import timber.log.Timber

class MyJavaScriptInterface(
    val context: Context,
    val handleAdView: (String) -> Unit,
    val handleClick: (String) -> Unit
) {

    @JavascriptInterface
    fun handleAd(adId: String) {
        // Handle the message received from JavaScript
        Timber.e("Message from web page: $adId")
        handleAdView(adId)
    }

    @JavascriptInterface
    fun handleAdClick(adId: String){
        Timber.e("Message from web page: $adId")
        handleClick(adId)
    }
}
