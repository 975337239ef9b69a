/*
 * Serves the country picker: a country list read from config, a jurisdiction resource from the
 * repository, and the selected country as LiveData.
 */
package ui.countryselect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import javax.inject.Inject

class CountrySelectViewModel @Inject constructor(
    private val jurisdictionRepo: JurisdictionRepository,
    private val settingsRepo: ConfigRepository
) : ViewModel() {

    val selectedCountry = MutableLiveData<String>()

    fun selectCountry(countryISO: String) {
        // postValue may be called from any thread; observers get the value later on the main
        // thread.
        selectedCountry.postValue(countryISO)
    }

    fun getCountries(): LiveData<List<String>> {
        return settingsRepo.loadConfig().map { input ->
            val config = input.data
            // The list is the config's blockedCountries, or empty when the resource carries no
            // config.
            config?.blockedCountries ?: ArrayList()
        }
    }

    fun getJurisdictions(): LiveData<Resource<List<Jurisdiction>?>> {
        return jurisdictionRepo.loadCountries()
    }
}
