package io.parking.core.utils

import android.content.SharedPreferences

/** How the user last paid at checkout, kept in the app's preferences: whether it was Google Pay. */
class PaymentPreferenceStore(private val preferences: SharedPreferences) {
    fun setGooglePayEnabled(enabled: Boolean) = preferences.edit().putBoolean("GOOGLE_PAY_ENABLED", enabled).apply()
}
