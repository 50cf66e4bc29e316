/*
 * Field kinds that BookFormField.getFormFieldType maps type strings to.
 */
package com.fenriria.database.models

enum class BookFormFieldType() {
    String, StringMultiline, Boolean, Number, DropdownString, DropdownNumber,
    StarRating, ToggleString, ToggleNumber, Hidden, Coordinate
}
