package com.fenriria.ui.map

class ItemsIndexedContentType<T>(private val items: List<T>) :
    (index: Int) -> Any? {
    // All items share the default (null) content type
    override fun invoke(index: Int): Any? {
        // Reading the item keeps an out-of-range index throwing before null is returned.
        items[index]
        return null
    }
}
