/*
 * Two-value enum, All or Any, with no behaviour of its own.
 */
package com.fenriria.offline

enum class ACConjunction {
    All,
    Any,
}
