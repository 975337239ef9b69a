package io.parking.core.data.usersettings

import android.content.SharedPreferences
import javax.inject.Inject

/** Settings kept on this device for each user. */
class UserSettingsProvider @Inject constructor(private val preferences: SharedPreferences) {

    fun getOnboardingFlowCompleted(userId: Long): Boolean =
        preferences.getBoolean("onboarding_flow_completed_$userId", false)

    /** Whether the wallet reloads on its own for licence-plate (gated) parking; off until the user turns it on. */
    fun getLprAutoReloadEnabled(): Boolean = preferences.getBoolean("lpr_auto_reload_enabled", false)

    fun setLprAutoReloadEnabled(enabled: Boolean) = preferences.edit().putBoolean("lpr_auto_reload_enabled", enabled).apply()

    /** Whether the wallet reloads on its own for EV charging, and whether the user has acknowledged that. */
    fun getEvAutoReloadEnabled(): Boolean = preferences.getBoolean("ev_auto_reload_enabled", false)

    fun getEvAutoReloadAcknowledgement(): Boolean = preferences.getBoolean("ev_auto_reload_acknowledgement", false)

    fun setEvAutoReloadEnabled(enabled: Boolean) = preferences.edit().putBoolean("ev_auto_reload_enabled", enabled).apply()

    fun setEvAutoReloadAcknowledgement(acknowledged: Boolean) =
        preferences.edit().putBoolean("ev_auto_reload_acknowledgement", acknowledged).apply()

    /** Whether the wallet reloads on its own for parking, and whether the user has acknowledged that. */
    fun getAutoReloadEnabled(): Boolean = preferences.getBoolean("auto_reload_enabled", false)

    fun getAutoReloadAcknowledgement(): Boolean = preferences.getBoolean("auto_reload_acknowledgement", false)

    fun setAutoReloadEnabled(enabled: Boolean) = preferences.edit().putBoolean("auto_reload_enabled", enabled).apply()

    fun setAutoReloadAcknowledgement(acknowledged: Boolean) =
        preferences.edit().putBoolean("auto_reload_acknowledgement", acknowledged).apply()

    /** Whether a zone's notices offer to check in; nothing here turns it on. */
    fun isCheckInEnabled(): Boolean = preferences.getBoolean("check_in_enabled", false)

    /** The card paid with last, offered first at the next checkout; null when none. */
    fun getLastUsedCard(): Long? =
        if (preferences.contains("last_used_card")) preferences.getLong("last_used_card", 0L) else null

    fun setLastUsedCard(cardId: Long?) {
        preferences.edit().apply { if (cardId == null) remove("last_used_card") else putLong("last_used_card", cardId) }.apply()
    }

    /** Whether the user was shown the hint of the duration picker ([v3]: the v3 picker's). */
    fun getRatePickerHintShown(userId: Long, v3: Boolean?): Boolean =
        preferences.getBoolean("rate_picker_hint_shown_${userId}_$v3", false)

    fun setRatePickerHintShown(userId: Long, v3: Boolean?) {
        preferences.edit().putBoolean("rate_picker_hint_shown_${userId}_$v3", true).apply()
    }

    /** The duration picker's style the user chose last: hour and minute buttons (true) or the dial. */
    var useRatePickerButtons: Boolean
        get() = preferences.getBoolean("use_rate_picker_buttons", false)
        set(value) = preferences.edit().putBoolean("use_rate_picker_buttons", value).apply()

    /** The push messaging token last stored on this device; empty when none. */
    var firebaseMessagingToken: String
        get() = preferences.getString("firebase_messaging_token", "").orEmpty()
        set(value) = preferences.edit().putString("firebase_messaging_token", value).apply()
}
