/*
 * Adds EV auto-reload state to the shared open-session view model and keeps two stored user
 * settings, acknowledgement and enabled, in step with the state's autoReload and autoReloadEnabled
 * fields. loadAutoReloadSettings copies both settings into the state, and setAutoReloadEnabled
 * writes them back, so the scene calls the loader first in onAttach.
 */
package io.parking.core.ui.scenes.evCharging

import android.content.Context
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import ui.opensession.OpenSessionViewModel

class EvChargingViewModel @Inject constructor(
    cardRepository: CardRepository,
    walletRepository: WalletRepository,
    sessionRepository: SessionRepository,
    operatorLoginPreferenceUtil: AppPreferences,
    appSettings: ConfigRepository,
    settingsProvider: UserSettingsProvider,
) : OpenSessionViewModel(cardRepository, walletRepository, sessionRepository, operatorLoginPreferenceUtil, appSettings) {
    val settings: UserSettingsProvider = settingsProvider

    /** What the texts call the place an EV session is in. */
    fun getSessionTitle(): String = appPreferences.getLocationName()

    /** The place's name in a zone's notices: as [getSessionTitle]. */
    @Suppress("UNUSED_PARAMETER")
    fun zoneTitle(context: Context): String = getSessionTitle()

    fun isAutoReloadAcknowledged(): Boolean =
        settings.getEvAutoReloadAcknowledgement()

    /**
     * Also sets loading; the scene later passes processing as fromMainScreen when it opens the
     * auto-reload sheet.
     */
    fun setProcessing(active: Boolean) {
        updateState(currentState().copy(
            loading = true,
            processing = active
        ))
    }

    fun setAutoReloadEnabled(enable: Boolean) {
        // Changing the setting counts as acknowledging auto-reload
        if (!currentState().autoReload) {
            settings.setEvAutoReloadAcknowledgement(true)
        }

        settings.setEvAutoReloadEnabled(enable)

        // autoReload becomes true whatever enable is, matching the acknowledgement stored above.
        updateState(currentState().copy(
            autoReload = true,
            autoReloadEnabled = enable
        ))
    }

    /**
     * The state's autoReload comes from the stored acknowledgement, not from whether reload is on.
     */
    fun loadAutoReloadSettings() {
        updateState(currentState().copy(
            autoReload = settings.getEvAutoReloadAcknowledgement(),
            autoReloadEnabled = settings.getEvAutoReloadEnabled()
        ))
    }
}
