package com.fenriria.ui.items

/**
 * Maps a list position to the key of the element there; p1 must index items.
 */
class SectionItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
