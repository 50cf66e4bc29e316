/*
 * Checks login input: an email needs text on both sides of an '@', and a password needs more than
 * three characters.
 */
package com.fenriria.ui.login

import java.util.regex.Pattern

fun String.isEmailValid(): Boolean {
    return Pattern.matches(EMAIL_VALIDATION_REGEX, this)
}

fun String.isPasswordValid(): Boolean {
    return this.length > 3
}

private const val EMAIL_VALIDATION_REGEX = "^(.+)@(.+)$"
