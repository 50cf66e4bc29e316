/*
 * Shows the app loading overlay around a suspend block when asked, then dismisses it, even when it
 * was never shown.
 */
@file:JvmName("ProjectManagerKt")

package com.fenriria.services

suspend fun <T> wrapSuspendInAppLoading(
    showAppLoading: Boolean = true,
    block: suspend () -> T
): T {
    if (showAppLoading) {
        AppLoadingHandler.setAppLoading("Please wait...")
    }

    val result = block()

    AppLoadingHandler.dismissAppLoading()
    return result
}
