package io.parking.core.utils

import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.parking.core.data.user.UserIds

/**
 * The users who have seen the gated parking intro popup, and the device session cards are entered
 * on, kept in the app's preferences.
 */
class PreferenceStore(private val preferences: SharedPreferences) {
    private val gson = GsonBuilder().create()

    fun getMarketingShownUserIds(): List<UserIds> =
        preferences.getString("MARKETING_SHOWN_USER_IDS", null)
            ?.let { gson.fromJson<List<UserIds>>(it, object : TypeToken<List<UserIds>>() {}.type) }
            ?: emptyList()

    fun setMarketingShownUserIds(userIds: List<UserIds>) =
        preferences.edit().putString("MARKETING_SHOWN_USER_IDS", gson.toJson(userIds)).apply()

    /** The device session (the PCI account key) that new cards are added on; empty before the first. */
    var deviceSessionId: String
        get() = preferences.getString("DEVICE_SESSION_ID", null) ?: ""
        set(value) = preferences.edit().putString("DEVICE_SESSION_ID", value).apply()
}
