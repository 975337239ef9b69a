package io.parking.core.config

import android.content.Context
import android.content.SharedPreferences
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository

/**
 * The app's build settings (which sign-in flows it runs) and the sign-in choices the user has
 * made on this device, kept in the app's preferences.
 */
class AppPreferences(private val context: Context?, private val store: SharedPreferences) {

    constructor(context: Context) : this(context, context.getSharedPreferences("parking", Context.MODE_PRIVATE))

    constructor(store: SharedPreferences) : this(null, store)

    fun termsFlowEnabled(): Boolean = context!!.resources.getBoolean(R.bool.terms_flow_enabled)

    fun onboardingFlowEnabled(): Boolean = context!!.resources.getBoolean(R.bool.onboarding_flow_enabled)

    /** The terms flow opens on the terms document itself rather than on the welcome screen. */
    fun isTermsFirst(): Boolean = context!!.resources.getBoolean(R.bool.terms_first)

    /** The welcome screen shows its accept row. */
    fun isTermsAcceptRowVisible(): Boolean = context!!.resources.getBoolean(R.bool.terms_accept_row_visible)

    /** No one is signed in, so accepting the documents leads on to getting started. */
    fun isGetStartedFlow(): Boolean = store.getString(TokenRepository.KEY_TOKEN, null).isNullOrEmpty()

    fun setTermsAccepted(accepted: Boolean) {
        store.edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply()
    }

    fun hasAcceptedTerms(): Boolean = store.getBoolean(KEY_TERMS_ACCEPTED, false)

    fun isPrivacyPolicyAccepted(): Boolean = store.getBoolean(KEY_PRIVACY_ACCEPTED, false)

    fun isAcceptedInPreferences(): Boolean = isPrivacyPolicyAccepted()

    /** How prices are rounded for display, to steps of [getRoundingIncrement]. */
    fun getRoundingMode(): RoundingMode = RoundingMode.valueOf(context!!.getString(R.string.rounding_mode))

    fun getRoundingIncrement(): Float = context!!.getString(R.string.rounding_increment).toFloat()

    /** Whether a new card is sent as the account's preferred one. */
    fun preferenceForNewCard(): Boolean = context!!.resources.getBoolean(R.bool.preference_for_new_card)

    /** What the app calls a parking place in search texts ("Zone"). */
    fun getDefaultSearchText(context: Context): String = context.getString(R.string.default_search_text)

    /** The country a phone number is read in when none was chosen (ISO 3166 code). */
    val defaultCountry: String
        get() = context!!.getString(R.string.default_country_iso)

    /** Whether the app rates durations itself (then the add-time screen hides its duration labels). */
    fun isRatingEnabled(): Boolean = context!!.resources.getBoolean(R.bool.rating_enabled)

    /** Whether the duration picker offers its dial beside the hour and minute buttons. */
    val isRatePickerDialEnabled: Boolean
        get() = context!!.resources.getBoolean(R.bool.rate_picker_dial_enabled)

    /** What a purchase is called when nothing else names it ("Parking"). */
    fun getDefaultLabel(context: Context): String = context.getString(R.string.default_rate_label)

    /** The white-label operator the app is built for, as problem reports name it; null when it has none. */
    val operatorId: String?
        get() = context!!.getString(R.string.white_label_operator_id).ifEmpty { null }

    /** The support menu offers calling and reporting a problem. */
    fun isOperatorMenuEnabled(): Boolean = context!!.resources.getBoolean(R.bool.operator_menu_enabled)

    /** Park Chicago links open the Park Chicago app. */
    val isParkChicagoEnabled: Boolean
        get() = context!!.resources.getBoolean(R.bool.park_chicago_enabled)

    /** Durations are picked on the v3 picker (add time and session detail open it). */
    val isAppUsingV3RatePicker: Boolean
        get() = context!!.resources.getBoolean(R.bool.app_using_v3_rate_picker)

    /** A zone can be entered by its licence plate text, so the zone field takes letters too. */
    val isLicencePlateEntryEnabled: Boolean
        get() = context!!.resources.getBoolean(R.bool.licence_plate_entry_enabled)

    /** The zone picker offers the zones near the user. */
    fun hasNearby(): Boolean = context!!.resources.getBoolean(R.bool.nearby_zones_picker_enabled)

    /** The rate screen offers a button for the longest duration. */
    val isMaxDurationEnabled: Boolean
        get() = context!!.resources.getBoolean(R.bool.max_duration_enabled)

    /** A session is bought for the longest duration first, on its own screen. */
    fun shouldShowMaxPurchaseScreen(): Boolean = context!!.resources.getBoolean(R.bool.max_purchase_screen_enabled)

    /** The zone the app is built for, when it serves one zone only (then the user picks none). */
    fun getOperatorZoneId(): Long? = context!!.getString(R.string.operator_zone_id).toLongOrNull()

    /** A server error while parking offers a retry before it gives up. */
    fun isServerErrorRetryEnabled(): Boolean = context!!.resources.getBoolean(R.bool.server_error_retry_enabled)

    /** The place the app's parking is in, as the welcome text names it. */
    fun getLocationName(): String = context!!.getString(R.string.location_name)

    /** The operator's currency (ISO 4217 code). */
    fun currencyCode(): String = context!!.getString(R.string.currency_code)

    /** The operator's country (ISO code), as Google Pay asks for it. */
    fun countryCode(): String = context!!.getString(R.string.default_country_iso)

    /** The user has saved a session to park again with. */
    var hasSavedSessions: Boolean
        get() = store.getBoolean(KEY_HAS_SAVED_SESSIONS, false)
        set(value) = store.edit().putBoolean(KEY_HAS_SAVED_SESSIONS, value).apply()

    companion object {
        const val KEY_HAS_SAVED_SESSIONS = "has_saved_sessions"
        const val KEY_TERMS_ACCEPTED = "terms_accepted"
        const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
    }
}
