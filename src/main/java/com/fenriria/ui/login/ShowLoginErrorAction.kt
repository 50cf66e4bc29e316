/*
 * Shows a snackbar with whatever snackbarErrorText currently holds, so that text must be set
 * first, as SignInResultCollector's error branch does.
 */
package com.fenriria.ui.login

import com.fenriria.services.SnackBarHandler

class ShowLoginErrorAction(
    private val snackbarActionLabel: String,
) {
    operator fun invoke() {
        SnackBarHandler.sendSnackBarEvent(
            actionLabel = snackbarActionLabel,
            message = snackbarErrorText
        )
    }

}
