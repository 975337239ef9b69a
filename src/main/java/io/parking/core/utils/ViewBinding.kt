/*
 * Returns a delegate that binds a controller's view on first read and reuses that binding for as
 * long as the controller keeps the same view instance.
 */
package io.parking.core.utils

import android.view.View
import com.bluelinelabs.conductor.Controller
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The binding of a controller's current view, bound once for each view. */
fun <T> viewBinding(bind: (View) -> T): ReadOnlyProperty<Controller, T> = object : ReadOnlyProperty<Controller, T> {
    private var boundView: View? = null
    private var binding: T? = null

    override fun getValue(thisRef: Controller, property: KProperty<*>): T {
        // Reading before the view exists, or after it is gone, throws.
        val view = thisRef.view ?: throw IllegalStateException("${property.name} is read without a view")
        // This is an identity check: a recreated view gets a fresh binding.
        if (view !== boundView) {
            binding = bind(view)
            boundView = view
        }
        @Suppress("UNCHECKED_CAST")
        return binding as T
    }
}
