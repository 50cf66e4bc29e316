/*
 * String helpers for normalising URLs and producing a hexadecimal MD5 digest.
 */
package com.fenriria.utils.extensions

import java.math.BigInteger
import java.security.MessageDigest

fun String.cleanseUrl(ensureHttps: Boolean = true): String {
    var url = trim()
    if (!url.startsWith("http")) {
        url = "https://$url"
    }
    if (ensureHttps) {
        url = url.replace("http://", "https://")
    }
    return url
}

fun String.debugAppend(textToAppend: () -> String): String {
    return this
}


fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(toByteArray())
    // BigInteger drops leading zeros, so the padding restores the fixed 32-character width of the
    // 16-byte digest.
    return BigInteger(1, bytes).toString(16).padStart(32, '0')
}
