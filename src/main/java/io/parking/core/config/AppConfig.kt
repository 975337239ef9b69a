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

/**
 * Read-only settings contract; every member is a val, so callers cannot write back. Each
 * implementation decides whether a value may change between reads.
 */
interface AppConfig {
    val isGuestCheckoutEnabled: Boolean
    val isFeatureEnabled: Boolean get() = isGuestCheckoutEnabled
    val isSupportChatEnabled: Boolean
    val isAutoRenewEnabled: Boolean
    val isRatingPromptEnabled: Boolean
    val isReceiptEnabled: Boolean
    val isOfflineModeEnabled: Boolean
    /** Nearby zones are offered: the same remote flag as [isOfflineModeEnabled]. */
    val isNearbyEnabled: Boolean get() = isOfflineModeEnabled
    val isMapEnabled: Boolean
    val isPushEnabled: Boolean
    val isLocationTrackingEnabled: Boolean
    val isMaintenanceMode: Boolean
    val isVerificationRequired: Boolean
    val isLoggingEnabled: Boolean
    val isDebugMenuEnabled: Boolean
    val isDarkThemeEnabled: Boolean
    val searchRadiusKm: Double
    val allowedLanguages: List<String>
    val allowedCountries: List<String>
    val blockedCountries: List<String>
    val apiBaseUrl: String
    val privacyPolicyUrl: String
    val supportEmail: String
    val locale: String
    val geofenceIds: List<Long>
    /**
     * Both durations are in milliseconds, so convert them before passing them to APIs that take
     * seconds.
     */
    val cacheExpiryMillis: Long
    val termsUrl: String?
    /** The trusted parent domain the web links move to (TrustedUrlBuilder); null when unset. */
    val parentHost: String?
    val maxParkingDurationHours: Int
    val isPromoBannerEnabled: Boolean
    val versionName: String
    val updateTimestamp: Long
    val inAppLinks: List<InAppLink>
    val refreshIntervalMillis: Long
    val supportedCurrencies: List<String>
    val partnerIds: List<String>
    val mapCenter: Pair<Double, Double>
    val featureFlags: List<String>
    val themeConfig: CardSaveWarningFlags
    val paymentProvider: DisplayDisclaimer
    val bannerSlots: List<SessionNotificationThreshold>
    val paymentConfig: FeatureFlags
    val regionConfig: GetStartedFlags
    val retryPolicy: CheckoutExpirationWarning
    val parkingConfig: AgreementsFlags
    val promotions: List<DynamicMenuLink>
    val experiments: List<MapLegendPoi>
    val vehicleTypes: List<LocalizedMessage>
    val occupancyEnabled: Boolean
    val reservationsEnabled: Boolean
    val supportUrl: String?
    val filtersEnabled: Boolean
}
