/*
 * Every property reads or writes its own key in the given preferences on each access, with nothing
 * kept in memory. Writes use apply(), which updates the in-memory preferences at once and the disk
 * later. Notifications are stored as Gson JSON.
 */
package io.parking.core.utils

import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.parking.core.data.session.notifications.SessionNotification

/**
 * The active-sessions tab's settings in the app's preferences: whether the information tile shows,
 * whether the saved sessions were seen, the ongoing session's notification and the session
 * warnings scheduled.
 */
class SessionPreferences(private val preferences: SharedPreferences) {
    private val gson = GsonBuilder().create()

    /**
     * True until something stores false.
     */
    var showInformationTile: Boolean
        get() = preferences.getBoolean("SHOW_INFORMATION_TILE", true)
        set(value) = preferences.edit().putBoolean("SHOW_INFORMATION_TILE", value).apply()

    /**
     * False until something stores true.
     */
    var savedSessionsSeen: Boolean
        get() = preferences.getBoolean("SAVED_SESSIONS_SEEN", false)
        set(value) = preferences.edit().putBoolean("SAVED_SESSIONS_SEEN", value).apply()

    /**
     * Setting null stores a null string, which SharedPreferences treats as removing the key, so
     * the getter then gives null.
     */
    var activeNotification: SessionNotification?
        get() = preferences.getString("ACTIVE_NOTIFICATION", null)
            ?.let { gson.fromJson(it, SessionNotification::class.java) }
        set(value) = preferences.edit()
            .putString("ACTIVE_NOTIFICATION", value?.let { gson.toJson(it) }).apply()

    /**
     * Empty when nothing is stored. The TypeToken keeps the element type, so Gson builds
     * SessionNotification objects rather than maps.
     */
    var scheduledNotifications: List<SessionNotification>
        get() = preferences.getString("SCHEDULED_NOTIFICATIONS", null)
            ?.let { gson.fromJson<List<SessionNotification>>(it, object : TypeToken<List<SessionNotification>>() {}.type) }
            ?: emptyList()
        set(value) = preferences.edit().putString("SCHEDULED_NOTIFICATIONS", gson.toJson(value)).apply()
}
