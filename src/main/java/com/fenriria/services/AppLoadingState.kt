package com.fenriria.services

/**
 * Represents the loading state for the app application.
 *
 * This data class is used to encapsulate the status of a loading process,
 * particularly the message to be displayed when showing a loading process.
 *
 * @property msg The message to be displayed during the loading process. It can be null if no message is needed.
 */
data class AppLoadingState(val msg: String?)
