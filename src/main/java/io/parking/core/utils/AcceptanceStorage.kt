package io.parking.core.utils

import android.content.SharedPreferences
import io.parking.core.config.AppPreferences

/** Whether the user accepted the terms document on this device. */
class AcceptanceStorage(private val preferences: SharedPreferences) {
    fun isAccepted(): Boolean = AppPreferences(preferences).hasAcceptedTerms()
}
