/*
 * Describes one form field: its type string, default value, options, and whether the user may edit
 * it or must fill it. getFormFieldType turns the type string into a BookFormFieldType, and
 * isHidden and isTextField classify the field through it. Equality and hashing cover every
 * constructor property, including the private required flag.
 */
package com.fenriria.database.models

data class BookFormField(
    val defaultValue: Any? = null,
    val id: String = "",
    val name: String = "",
    val position: Int = 0,
    val userEditable: Boolean = true,
    val type: String = "string",
    val valueOptions: List<BookValueOption> = listOf(),
    private val required: Boolean? = null
) {
    fun isPersonalField(): Boolean {
        return id == "name" || id == "email" || id == "uid"
    }

    /**
     * An explicit required flag wins. When it is unset, the field is required exactly when it is
     * editable, so required null with userEditable false gives false.
     */
    val valueRequired: Boolean
        get() {
            return required ?: userEditable
        }

    fun isHidden(): Boolean {
        return getFormFieldType() == BookFormFieldType.Hidden
    }

    /**
     * Both "stringMultiLine" and "stringMultiline" map to the multiline type, and any unrecognised
     * string falls back to String.
     */
    fun getFormFieldType(): BookFormFieldType {
        return when (type) {
            "string" -> BookFormFieldType.String
            "stringMultiLine", "stringMultiline" -> BookFormFieldType.StringMultiline
            "boolean" -> BookFormFieldType.Boolean
            "number" -> BookFormFieldType.Number
            "dropdownString" -> BookFormFieldType.DropdownString
            "dropdownNumber" -> BookFormFieldType.DropdownNumber
            "starRating" -> BookFormFieldType.StarRating
            "toggleString" -> BookFormFieldType.ToggleString
            "toggleNumber" -> BookFormFieldType.ToggleNumber
            "hidden" -> BookFormFieldType.Hidden
            "coordinate" -> BookFormFieldType.Coordinate
            else -> BookFormFieldType.String
        }
    }

    /**
     * Because unknown type strings map to String, a field with an unrecognised type also counts as
     * a text field.
     */
    fun isTextField(): Boolean {
        return when (getFormFieldType()) {
            BookFormFieldType.String -> true
            BookFormFieldType.StringMultiline -> true
            BookFormFieldType.Number -> true
            else -> false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookFormField) return false

        if (defaultValue != other.defaultValue) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (position != other.position) return false
        if (userEditable != other.userEditable) return false
        if (type != other.type) return false
        if (valueOptions != other.valueOptions) return false
        if (required != other.required) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds in the same properties equals compares, multiplying by 31 at each step; a null
        // defaultValue or required adds 0.
        var result = defaultValue?.hashCode() ?: 0
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + position
        result = 31 * result + userEditable.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + valueOptions.hashCode()
        result = 31 * result + (required?.hashCode() ?: 0)
        return result
    }


}
