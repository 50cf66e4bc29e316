/*
 * Holds one submission email address, which is empty by default.
 */
package com.fenriria.database.models

data class FormActionDetails(
    val submitEmail: String = "",
) {
}
