/*
 * Shared function object that returns a null content type for any item.
 */
package com.fenriria.ui.projects

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
