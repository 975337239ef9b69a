package app.format

import androidx.lifecycle.ViewModel

/**
 * Relays the chosen option value to observers through a SingleLiveEvent that select sets and
 * selection exposes.
 */
class OptionsViewModel : ViewModel() {
    private val selectionData = SingleLiveEvent<Int>()
    val selection: SingleLiveEvent<Int>
        get() = selectionData

    fun select(index: Int) {
        selectionData.setValue(index)
    }
}
