/*
 * Holds the support screen's config and terms document streams, taken once from the repositories
 * at construction. It also holds two mutable flags that SupportController writes from the config
 * and passes to its menu adapter.
 */
package app.support.menu

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import javax.inject.Inject

class SupportViewModel @Inject constructor(
    appSettingsRepository: ConfigRepository,
    termsRepo: TermsAndConditionsRepository,
    val operatorPreferences: AppPreferences
) : ViewModel() {

    var chatEnabled: Boolean? = null
    var termsAccepted: Boolean? = null

    val termsLiveData: LiveData<Resource<List<TermsAndConditions>>> = termsRepo.getDocuments()
    val settingsLiveData: LiveData<Resource<AppConfig>> = appSettingsRepository.loadConfig()
}
