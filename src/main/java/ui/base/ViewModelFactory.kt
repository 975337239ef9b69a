/*
 * Creates ViewModels from a map that links each class to its Provider, and throws
 * IllegalArgumentException when no entry fits.
 */
package ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory(private val creators: Map<Class<out ViewModel>, Provider<ViewModel>>) : ViewModelProvider.Factory {
    override
    fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An exact key match wins. If there is none, the first entry whose key is a subtype of the
        // requested class is used, in map iteration order.
        val viewModel = creators.get(modelClass) ?: {
            val creator = creators.filter { modelClass.isAssignableFrom(it.key) }.map { it.value }.firstOrNull()
            if (creator == null) throw IllegalArgumentException("unknown model class $modelClass")
            creator
        }()

        // Assumes the provider returns an instance of T.
        @Suppress("UNCHECKED_CAST")
        return viewModel.get() as T
    }
}
