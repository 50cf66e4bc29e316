/*
 * Turns a stored action string into a typed action: "sendEmail" carries the address, "callApi" the
 * URL, and anything else gives null.
 */
package com.fenriria.app_database.entities

import com.fenriria.database.models.FormModelActionType

data class FormModelAction(
    private val action: String = "",
    private val sendEmailAddress: String = "",
    private val callApiUrl: String = "",
) {
    val actionType: FormModelActionType? get() = when {
        action == "sendEmail" -> FormModelActionType.SendEmail(sendEmailAddress)
        action == "callApi" -> FormModelActionType.CallApi(callApiUrl)
        else -> null
    }
}
