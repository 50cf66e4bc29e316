/*
 * Context helpers for sharing text through the system chooser, routing an ad click, and detecting
 * large screens. handleAdClick checks whether the link contains the app's own link scheme followed
 * by "://". If it does, the link is parsed into a deep-link action and passed to the caller's
 * callback. Otherwise the cleaned URL and ad id go to BrowserActionHandler as a browser action.
 */
package com.fenriria.utils.extensions

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.fenriria.core.AppDeepLinkAction
import com.fenriria.database.R
import com.fenriria.ui.BrowserAction
import com.fenriria.ui.BrowserActionHandler

fun Context.shareTextViaApps(text: String) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }

    // Wraps the send intent in a chooser titled "Share via", so the user picks the receiving app
    // each time.
    val shareIntent = Intent.createChooser(sendIntent, "Share via")
    startActivity(shareIntent)
}

private fun String.isAppLink(context: Context): Boolean {
    // contains matches the scheme anywhere in the string, not only at its start.
    return this.contains("${context.getString(R.string.app_link_scheme)}://")
}

fun Context.handleAdClick(
    adId: String,
    link: String,
    onHandleDeepLink: (AppDeepLinkAction) -> Unit,
) {
    when (link.isAppLink(this)) {
        true -> {
            // A blank link gives no action, and a null result from fromUri also means the callback
            // is never invoked.
            val relatedPropertyDeepLink = link.takeIf { it.isNotBlank() }?.let {
                AppDeepLinkAction.fromUri(
                    Uri.parse(it),
                    this
                )
            }
            relatedPropertyDeepLink?.let {
                onHandleDeepLink(it)
            }
        }

        false -> {
            // The link is not opened here; it is cleaned and handed to BrowserActionHandler
            // together with the ad id.
            val action = BrowserAction.AdViewAction(link.cleanseUrl(), adId)
            BrowserActionHandler.setBrowserAction(action)
        }
    }
}

fun isTablet(ctx: Context): Boolean {
    // Keeps only the screen-size bits of screenLayout; LARGE and XLARGE both pass, because their
    // constants compare at or above LARGE.
    return (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
