package io.parking.core.utils

import android.content.SharedPreferences

/** Keeps the account name in the app's preferences, under "accountKey". */
class AccountStore(private val preferences: SharedPreferences) {

    fun setAccountName(name: String) {
        preferences.edit().putString("accountKey", name).apply()
    }
}
