/*
 * Closed set of form actions: call an API URL or send an email.
 */
package com.fenriria.database.models

sealed class FormModelActionType {
    data class CallApi(val callApiUrl:String): FormModelActionType()
    data class SendEmail(val sendEmailAddress:String): FormModelActionType()
}
