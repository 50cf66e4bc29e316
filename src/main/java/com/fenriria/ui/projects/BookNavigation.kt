/*
 * Records back and forward availability; canMove means either is possible, and DEFAULT allows
 * neither.
 */
package com.fenriria.ui.projects

data class BookNavigation(val canGoBack: Boolean, val canGoForward: Boolean) {
    val canMove: Boolean get() = canGoBack || canGoForward

    companion object {
        val DEFAULT: BookNavigation = BookNavigation(false, false)
    }
}
