/*
 * Holds, for the resources screen, the config LiveData that ConfigRepository.loadConfig returns,
 * fetched once at construction.
 */
package ui.resources

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import javax.inject.Inject

class ResourcesViewModel @Inject constructor(settingsRepo: ConfigRepository) : ViewModel() {

    val resources: LiveData<Resource<AppConfig>> = settingsRepo.loadConfig()
}
