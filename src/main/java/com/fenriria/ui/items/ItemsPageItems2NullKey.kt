package com.fenriria.ui.items

object ItemsPageItems2NullKey :
    Function1<Any?, Nothing?> {
    /**
     * Returns null for every element, whatever is passed in.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }

}
