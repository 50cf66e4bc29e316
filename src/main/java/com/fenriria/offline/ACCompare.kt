/*
 * Comparison operators that compareField applies after getCompareEnum maps the rule's string.
 */
package com.fenriria.offline

enum class ACCompare {
    Equal,
    NotEqual,
    Contains,
    GreaterThan,
    LessThan,
    GreaterThanOrEqual,
    LessThanOrEqual,
}
