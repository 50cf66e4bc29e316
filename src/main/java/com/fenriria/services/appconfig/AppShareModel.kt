/*
 * Pairs share text with a link; fullMessage joins them with a newline.
 */
package com.fenriria.services.appconfig

data class AppShareModel(
    val appShareMessage: String,
    val appShareUrl: String,
) {
    val fullMessage
        get() = "$appShareMessage\n$appShareUrl"
}
