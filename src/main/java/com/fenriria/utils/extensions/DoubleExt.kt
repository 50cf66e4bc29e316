/*
 * Formats a Double with a fixed number of decimals in the default locale, so 3.14159 with 2 digits
 * gives "3.14".
 */
package com.fenriria.utils.extensions

fun Double.toStringAsFixed(digits: Int): String {
    return "%.${digits}f".format(this)
}
