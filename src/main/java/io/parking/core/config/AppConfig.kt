/*
 * Read-only contract for the app's settings: feature switches, limits, URLs, lists and typed flag
 * groups that the config provider supplies. Two properties, isFeatureEnabled and isNearbyEnabled,
 * have default getters that only mirror another flag, so implementations need not override them.
 */
package io.parking.core.config

import io.parking.core.data.InAppLink
import legend.MapLegendPoi
import app.config.AgreementsFlags
import app.config.CardSaveWarningFlags
import app.config.CheckoutExpirationWarning
import app.config.DisplayDisclaimer
import app.config.DynamicMenuLink
import app.config.FeatureFlags
import app.config.GetStartedFlags
import app.config.LocalizedMessage
import app.config.SessionNotificationThreshold

interface AppConfig {
    val isGuestCheckoutEnabled: Boolean
    /**
     * Defaults to the guest checkout flag, but an implementation may override it with its own
     * value.
     */
    val isFeatureEnabled: Boolean get() = isGuestCheckoutEnabled
    val isSupportChatEnabled: Boolean
    val isLicensePlateValidationEnabled: Boolean
    val isRatingPromptEnabled: Boolean
    val isIntercomEnabled: Boolean
    val isNearbyZonesEnabled: Boolean
    /** Nearby zones are offered: the same remote flag as [isNearbyZonesEnabled]. */
    val isNearbyEnabled: Boolean get() = isNearbyZonesEnabled
    val isMapEnabled: Boolean
    val isPushEnabled: Boolean
    val showOperatorNameInMultizonePicker: Boolean
    val isMaintenanceMode: Boolean
    val isVerificationRequired: Boolean
    val isFindParkingEnabled: Boolean
    val isDebugMenuEnabled: Boolean
    val isInAppLinksEnabled: Boolean
    /**
     * Kilometres as a Double, while the nearby zones radius is an Int in feet, so the two radii
     * must be converted before they are compared.
     */
    val searchRadiusKm: Double
    val allowedLanguages: List<String>
    val allowedCountries: List<String>
    val blockedCountries: List<String>
    val contactUsPhoneNumber: String
    val mapStyleUrl: String
    val supportEmail: String
    val locale: String
    val geofenceIds: List<Long>
    val cacheExpiryMillis: Long
    /**
     * Nullable like parentHost and supportUrl, unlike the other string values, so readers must
     * handle an absent value.
     */
    val termsUrl: String?
    /** The trusted parent domain the web links move to (TrustedUrlBuilder); null when unset. */
    val parentHost: String?
    val nearbyZonesRadiusFeet: Int
    val isHelpshiftContactUsEnabled: Boolean
    val mapPoisGeoJson: String
    val updateTimestamp: Long
    val inAppLinks: List<InAppLink>
    val refreshIntervalMillis: Long
    val supportedCurrencies: List<String>
    val partnerIds: List<String>
    val mapCenter: Pair<Double, Double>
    val hiddenShortcutSources: List<String>
    val cardSaveWarningFlags: CardSaveWarningFlags
    val displayDisclaimer: DisplayDisclaimer
    /**
     * Holds any number of thresholds, and the type allows an empty list, so readers should not
     * assume that one exists.
     */
    val sessionNotificationThresholds: List<SessionNotificationThreshold>
    val featureFlags: FeatureFlags
    val getStartedFlags: GetStartedFlags
    val checkoutExpirationWarning: CheckoutExpirationWarning
    val agreementsFlags: AgreementsFlags
    val dynamicMenuLinks: List<DynamicMenuLink>
    val mapLegendPois: List<MapLegendPoi>
    val sessionScreenMessages: List<LocalizedMessage>
    val occupancyEnabled: Boolean
    val reservationsEnabled: Boolean
    val supportUrl: String?
    val filtersEnabled: Boolean
}
