/*
 * A success flag with an optional message; the defaults describe a failure with no message.
 */
package com.fenriria.services

data class SendPasswordResult(
    val success: Boolean = false,
    val message: String? = null
)
