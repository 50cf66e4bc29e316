package com.fenriria.ui.items

/**
 * Maps a list position to the content type of the element there.
 */
class ItemsPageItems1ContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index of items, or this throws.
        return contentType(items[p1])
    }
}
