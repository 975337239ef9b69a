package io.parking.core.config

import android.content.Context
import io.parking.core.R

/** The app's build settings: which sign-in flows it runs. */
class AppPreferences(private val context: Context) {
    fun termsFlowEnabled(): Boolean = context.resources.getBoolean(R.bool.terms_flow_enabled)

    fun onboardingFlowEnabled(): Boolean = context.resources.getBoolean(R.bool.onboarding_flow_enabled)
}
