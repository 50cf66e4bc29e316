/*
 * A snackbar message with an optional action label, which defaults to none.
 */
package com.fenriria.services

data class SnackBarEvent(
    val message: String,
    val actionLabel: String? = null
)
