/*
 * Account lifecycle tracking events are singleton objects, and each hands a fixed dotted name to
 * InAppEvent. None takes parameters, so every use of a case reports the same name.
 */
package com.fenriria.services.event_tracking

sealed class InAppUserEvent(val event: String) : InAppEvent(event) {
    data object UserRegistered : InAppUserEvent("user.registered")
    data object UserUpdated : InAppUserEvent("user.updated")
    data object UserLogIn : InAppUserEvent("user.login")
    data object UserLogOut : InAppUserEvent("user.logout")
    data object UserForgotPassword : InAppUserEvent("user.forgotPassword")
    data object UserDeleteAccount : InAppUserEvent("user.deleteAccount")
}
