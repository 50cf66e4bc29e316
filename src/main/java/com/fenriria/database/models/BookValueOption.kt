/*
 * Holds one labelled option with a value of any type and a position; every field has a default.
 */
package com.fenriria.database.models

data class BookValueOption(
    val label: String = "",
    val value: Any = "",
    val position: Int = 0
)
