/*
 * Stand-in for Mapbox's bindgen result type (com.mapbox.bindgen.Expected, from the Mapbox Maps
 * SDK v11, not served here): a value or an error.
 */
package com.mapbox.bindgen

class Expected<E, V> private constructor(val error: E?, val value: V?) {
    val isValue: Boolean get() = value != null
    val isError: Boolean get() = error != null

    companion object {
        fun <E, V> value(value: V): Expected<E, V> = Expected(null, value)
        fun <E, V> error(error: E): Expected<E, V> = Expected(error, null)
    }
}
