/*
 * Sealed set of dialog states, where None means no dialog is shown and each other variant carries
 * the text to display.
 */
package com.fenriria.services

/**
 * Class representing types of access dialogs.
 */
sealed interface AccessDialog {
    data object None : AccessDialog

    data class ErrorDialog(
        val errorMessages: List<String>
    ) : AccessDialog

    data class GeneralDialog(
        val message: String,
        val title: String? = null,
    ) : AccessDialog

    data class NoAccessDialog(
        val message: String
    ) : AccessDialog

    data class LoginRequiredDialog(
        val message: String? = null
    ) : AccessDialog
}
