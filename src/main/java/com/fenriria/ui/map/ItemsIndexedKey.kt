package com.fenriria.ui.map

class ItemsIndexedKey<T : Any>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (index: Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
