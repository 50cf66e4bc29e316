package com.fenriria.ui.items

/**
 * Maps a list position to the key of the element there.
 */
class ItemsPageItems1Key(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Throws IndexOutOfBoundsException when p1 is outside items.
        return key(items[p1])
    }
}
