/*
 * Holds one parcelable comparison rule (an operator string, an id, a type and a raw value) and
 * tests a saved value against it. compareField maps the operator string to an ACCompare through
 * getCompareEnum. It then compares both sides as strings, or as doubles for the ordering
 * operators.
 */
package com.fenriria.offline

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class ACCompareFields(
    val compare: String = "",
    val id: String = "",
    val type: String = "",
    val value: @RawValue Any? = null,
) : Parcelable {
    fun getValueString(): String {
        return value?.toString() ?: ""
    }

    fun compareField(savedValue: Any?): Boolean {
        // A null saved value fails every operator, including NotEqual.
        if (savedValue == null) {
            return false
        }

        return when (getCompareEnum()) {
            ACCompare.Equal -> {
                savedValue.toString() == getValueString()
            }

            ACCompare.NotEqual -> {
                savedValue.toString() != getValueString()
            }

            ACCompare.Contains -> {
                // Case-insensitive substring test, so "Hello" contains both "ell" and "ELL".
                savedValue.toString().contains(getValueString(), true)
            }

            // Either side that does not parse as a number counts as 0.0. For example, "abc"
            // against "5" becomes 0.0 > 5.0, which is false.
            ACCompare.GreaterThan -> {
                savedValue.toString().toDoubleOrNull()?.toDouble() ?: 0.0 > getValueString().toDoubleOrNull() ?: 0.0
            }

            ACCompare.LessThan -> {
                savedValue.toString().toDoubleOrNull()?.toDouble() ?: 0.0 < getValueString().toDoubleOrNull() ?: 0.0
            }

            ACCompare.GreaterThanOrEqual -> {
                savedValue.toString().toDoubleOrNull()?.toDouble() ?: 0.0 >= getValueString().toDoubleOrNull() ?: 0.0
            }

            ACCompare.LessThanOrEqual -> {
                savedValue.toString().toDoubleOrNull()?.toDouble() ?: 0.0 <= getValueString().toDoubleOrNull() ?: 0.0
            }
        }
    }

    /**
     * Only these exact camel-case strings match; any other text, including different casing, falls
     * back to Equal.
     */
    fun getCompareEnum(): ACCompare {
        return when (compare) {
            "lessThanOrEqual" -> {
                ACCompare.LessThanOrEqual
            }

            "equals" -> {
                ACCompare.Equal
            }

            "contains" -> {
                ACCompare.Contains
            }

            "greaterThanOrEqual" -> {
                ACCompare.GreaterThanOrEqual
            }

            "greaterThan" -> {
                ACCompare.GreaterThan
            }

            "notEqual" -> {
                ACCompare.NotEqual
            }

            "lessThan" -> {
                ACCompare.LessThan
            }

            else -> {
                ACCompare.Equal
            }
        }
    }
}
