/*
 * Carries a chosen country code between screens: selectCountry stores it, and
 * getSelectedCountryLive exposes that same event object for observing.
 */
package ui.countryselect

import androidx.lifecycle.ViewModel
import app.format.SingleLiveEvent

class SharedCountryViewModel : ViewModel() {
    private val selectedCountry = SingleLiveEvent<String>()

    fun getSelectedCountryLive() = selectedCountry

    fun selectCountry(countrySelected: String) {
        selectedCountry.value = countrySelected
    }
}
