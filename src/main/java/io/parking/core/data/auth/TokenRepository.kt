package io.parking.core.data.auth

import android.content.SharedPreferences

/** Keeps the session token that the server gave at sign-in. */
class TokenRepository(private val preferences: SharedPreferences) {

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    fun setToken(token: String?) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun authenticated(): Boolean = !getToken().isNullOrEmpty()

    companion object {
        const val KEY_TOKEN = "token"
    }
}
