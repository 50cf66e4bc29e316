/*
 * Turns a Boolean, or any value whose text is exactly "true" or "false", into a "Yes" or "No"
 * label; any other value gives an empty string.
 */
package com.fenriria.utils.extensions

import kotlin.text.toBooleanStrict
import kotlin.text.toBooleanStrictOrNull

fun Boolean.toYesNo(): String {
    return if (this) "Yes" else "No"
}

fun Any.isStrictBoolean(): Boolean {
    return this is Boolean || this.toString().toBooleanStrictOrNull() != null
}

fun Any.toYesNo(): String {
    if (this.isStrictBoolean()) return if (this.toString().toBooleanStrict()) "Yes" else "No"
    return ""
}
