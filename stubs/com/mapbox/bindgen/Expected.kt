// Stand-in for Mapbox bindgen: a value-or-error result.
package com.mapbox.bindgen

/**
 * Holds a value or an error; each flag tests non-null.
 */
class Expected<E, V> private constructor(val value: V?, val error: E?) {
    val isValue: Boolean get() = value != null
    val isError: Boolean get() = error != null

    companion object {
        fun <E, V> value(value: V): Expected<E, V> = Expected(value, null)
        fun <E, V> error(error: E): Expected<E, V> = Expected(null, error)
    }
}
