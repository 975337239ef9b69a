package io.parking.core.config

import android.content.Context
import io.parking.core.R

/** The app's build settings: which sign-in flows it runs. */
class AppPreferences(private val context: Context) {
    fun termsFlowEnabled(): Boolean = context.resources.getBoolean(R.bool.terms_flow_enabled)

    fun onboardingFlowEnabled(): Boolean = context.resources.getBoolean(R.bool.onboarding_flow_enabled)

    /** How prices are rounded for display, to steps of [getRoundingIncrement]. */
    fun getRoundingMode(): RoundingMode = RoundingMode.valueOf(context.getString(R.string.rounding_mode))

    fun getRoundingIncrement(): Float = context.getString(R.string.rounding_increment).toFloat()

    /** Whether a new card is sent as the account's preferred one. */
    fun preferenceForNewCard(): Boolean = context.resources.getBoolean(R.bool.preference_for_new_card)

    /** What the app calls a parking place in search texts ("Zone"). */
    fun getDefaultSearchText(context: Context): String = context.getString(R.string.default_search_text)
}
