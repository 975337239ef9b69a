/*
 * Supplies the app's configuration from Firebase Remote Config and republishes it through a
 * StateFlow whenever the active values change. Construction applies fetch settings and bundled XML
 * defaults. When the defaults task finishes, a fresh snapshot is published, initJob is completed
 * and a real-time update listener is registered. fetchConfig waits for that point, then fetches,
 * activates and republishes. The nested RemoteAppSettings reads Remote Config on every property
 * access, parsing JSON strings with Gson and comma-separated strings with split, and many
 * properties fall back to defaults when a value is empty or fails to parse.
 */
package io.parking.core.config

import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import extensions.DisposableExtensions
import app.format.isNumeric
import io.parking.core.R
import io.parking.core.data.InAppLink
import io.reactivex.Single
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.asDeferred
import legend.MapLegendPoi
import logging.Logger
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
 * Firebase Remote Config implementation of [AppConfigProvider].
 *
 * Reads parameters from Firebase Remote Config. Some parameters are JSON-encoded
 * strings and are parsed with Gson, some lists are comma-separated strings; simple
 * parameters are read as-is (strings, booleans, numbers).
 *
 * Uses CompletableDeferred for synchronization instead of blocking startup.
 */
class FirebaseAppSettingsProvider(
    private val remoteConfig: FirebaseRemoteConfig
) : AppConfigProvider {
    
    /**
     * Shared Gson instance handed to each snapshot. It must stay declared above settingsState,
     * because that initializer calls createSettings, which reads this field while the object is
     * still being constructed.
     */
    private val gson = Gson()

    /**
     * RemoteAppSettings does not override equals, so each update that swaps in a new instance
     * counts as a new value and makes the flow emit to collectors.
     */
    private val settingsState: MutableStateFlow<AppConfig> = MutableStateFlow(createSettings())
    val settingsFlow: StateFlow<AppConfig> = settingsState.asStateFlow()
    /**
     * Completed when the defaults task finishes, whether or not it succeeded. fetchConfig suspends
     * on it so a fetch never starts before the defaults setup is done.
     */
    private val initJob = CompletableDeferred<Unit>()
    
    init {
        // The builder sets no options, so Firebase's default fetch settings apply. This task is
        // not awaited, so it runs alongside the defaults call below.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Logger.warn("Failed to set remote config defaults")
                }
                // Republishes even when setting defaults failed, so collectors always get a
                // notification at this point.
                settingsState.update { createSettings() }
                initJob.complete(Unit)
                // This is the only place the real-time listener is registered, and it runs once
                // per provider instance, after defaults have been handled.
                startRealtimeListener()
            }
    }

    /**
     * The fetch uses cacheExpirationSeconds as its minimum interval, so within that window of a
     * previous successful fetch Firebase returns cached values instead of going to the network.
     */
    override suspend fun fetchConfig(): AppConfig {
        initJob.await()
        try {
            remoteConfig.fetch(cacheExpirationSeconds).asDeferred().await()
            remoteConfig.activate().asDeferred().await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.logException(e, "Remote config fetch/activate failed, using cached values")
        }
        // Runs whether fetch and activate succeeded or failed, so the returned value reflects
        // whichever parameters are currently active.
        settingsState.update { createSettings() }
        return config
    }
    
    override val config: AppConfig
        get() = settingsFlow.value
    
    private fun createSettings(): RemoteAppSettings = 
        RemoteAppSettings(remoteConfig, gson)

    /**
     * A getter, not a stored field, so it is built on each access. That is why it can be declared
     * below the init block that uses it.
     */
    private val configSettings: FirebaseRemoteConfigSettings get() = FirebaseRemoteConfigSettings.Builder()
        .build()
    
    private fun startRealtimeListener() {
        remoteConfig.addConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // A failed activation is ignored and nothing is republished. A successful one
                // swaps in a fresh snapshot so settingsFlow collectors are notified.
                remoteConfig.activate().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        settingsState.update { createSettings() }
                    }
                }
            }
            override fun onError(error: FirebaseRemoteConfigException) {
                // Errors are only logged; nothing here re-registers the listener or retries.
                Logger.error("Real-time listener error: ${error.message}")
            }
        })
    }

    /**
     * Emits the snapshot that is current at subscription time and then completes. It neither waits
     * for initJob nor triggers a fetch, so the values it yields are whatever Remote Config has
     * active when each property is read.
     */
    override fun observeConfig(): Single<AppConfig> {
        return Single.create { emitter ->
            emitter.onSuccess(config)
        }
    }

    /**
     * AppConfig implementation that reads from Firebase Remote Config.
     * Uses string keys for Firebase Remote Config lookups.
     */
    private class RemoteAppSettings(
        private val remoteConfig: FirebaseRemoteConfig,
        private val gson: Gson,
    ) : AppConfig {

        /**
         * Like the other boolean getters, this reads Remote Config on every access instead of
         * caching. An older snapshot therefore still returns the latest activated value.
         */
        override val isRatingPromptEnabled: Boolean get() = remoteConfig.getBoolean("is_wallet_card_background_image_hidden")
        override val isMapEnabled: Boolean get() = remoteConfig.getBoolean("is_ev_pin_station_enabled")

        override val isPushEnabled: Boolean get() = remoteConfig.getBoolean("zone_detail_status_enabled")
        override val isMaintenanceMode: Boolean get() = remoteConfig.getBoolean("is_wallet_transaction_convenience_fee_message_enabled")
        override val isHelpshiftContactUsEnabled: Boolean get() = remoteConfig.getBoolean("helpshift_contact_us_enabled")
        override val isDebugMenuEnabled: Boolean get() = remoteConfig.getBoolean("is_search_by_address_enabled")
        override val isIntercomEnabled: Boolean get() = remoteConfig.getBoolean("intercom_enabled")
        override val isGuestCheckoutEnabled: Boolean get() = remoteConfig.getBoolean("show_multiple_wallet_offers")
        override val showOperatorNameInMultizonePicker: Boolean get() = remoteConfig.getBoolean("show_operator_name_in_multizone_picker")
        override val isSupportChatEnabled: Boolean get() = remoteConfig.getBoolean("app_reviews_enabled")
        override val isFindParkingEnabled: Boolean get() = remoteConfig.getBoolean("find_parking_enabled")
        override val isLicensePlateValidationEnabled: Boolean get() = remoteConfig.getBoolean("vehicle_license_plate_validation")
        override val isVerificationRequired: Boolean get() = remoteConfig.getBoolean("is_convenience_fee_info_enabled")
        override val isNearbyZonesEnabled: Boolean get() = remoteConfig.getBoolean("nearby_zones_enabled")
        override val isInAppLinksEnabled: Boolean get() = remoteConfig.getBoolean("in_app_links_enabled")
        override val occupancyEnabled: Boolean get() = remoteConfig.getBoolean("occupancy_enabled")
        override val reservationsEnabled: Boolean get() = remoteConfig.getBoolean("reservations_enabled")
        override val filtersEnabled: Boolean get() = remoteConfig.getBoolean("filters_enabled")
        /**
         * An empty value maps to null, but a whitespace-only value is returned unchanged. termsUrl
         * and parentHost, by contrast, treat blank values as null.
         */
        override val supportUrl: String? get() = remoteConfig.getString("support_url").ifEmpty { null }

        /**
         * A fixed constant, not read from Remote Config.
         */
        override val cacheExpiryMillis: Long get() = 266L
        override val refreshIntervalMillis: Long get() = remoteConfig.getLong("min_version")

        override val locale: String get() = remoteConfig.getString("location_phrase")
        override val partnerIds: List<String> get() {
            val raw = remoteConfig.getString("allowed_cc_countries")
            // The list contents depend on normalizeList. split then returns the whole string as a
            // single element when it contains no comma.
            val normalized = DisposableExtensions.normalizeList(raw)
            return normalized.split(",")
        }
        override val updateTimestamp: Long get() = remoteConfig.getLong("notification_banner_show_duration")
        override val hiddenShortcutSources: List<String> get() {
            val raw = remoteConfig.getString("hide_shortcut_source_list")
            // Expects a JSON array of strings. An empty value or a parse failure gives an empty
            // list.
            if (raw.isEmpty()) { return emptyList() }
            return try {
                gson.fromJson(
                    raw,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) { emptyList() }
        }

        override val allowedCountries: List<String> get() {
            val raw = remoteConfig.getString("allowed_vehicle_countries")
            val normalized = DisposableExtensions.normalizeList(raw)
            return normalized.split(",")
        }

        override val blockedCountries: List<String> get() {
            val raw = remoteConfig.getString("common_countries")
            val normalized = DisposableExtensions.normalizeList(raw)
            return normalized.split(",")
        }
        
        override val mapPoisGeoJson: String get() = remoteConfig.getString("mapbox_poi_json")
        override val searchRadiusKm: Double get() = remoteConfig.getDouble("find_parking_default_radius")
        override val getStartedFlags: GetStartedFlags get() {
            val raw = remoteConfig.getString("get_started_flags")
            // An empty or malformed value yields a default-constructed GetStartedFlags. The other
            // JSON-object getters below follow the same pattern, and because nothing is cached,
            // each access parses the string again.
            if (raw.isEmpty()) { return GetStartedFlags() }
            return try { 
                gson.fromJson(raw, GetStartedFlags::class.java)
            } catch (e: Exception) { GetStartedFlags() }
        }
        override val featureFlags: FeatureFlags get() {
            val raw = remoteConfig.getString("feature_flags")
            if (raw.isEmpty()) { return FeatureFlags() }
            return try { 
                gson.fromJson(raw, FeatureFlags::class.java)
            } catch (e: Exception) { FeatureFlags() }
        }
        override val sessionScreenMessages: List<LocalizedMessage> get() {
            val raw = remoteConfig.getString("session_screen_messages_json")
            if (raw.isEmpty()) { return emptyList() }
            return try { 
                // The nested TypeToken subclass carries the generic List<LocalizedMessage> type,
                // which Gson needs to build typed elements.
                gson.fromJson(raw, SessionScreenMessagesType().type)
            } catch (e: Exception) { emptyList() }
        }
        override val cardSaveWarningFlags: CardSaveWarningFlags get() {
            val raw = remoteConfig.getString("card_save_warning_flags")
            if (raw.isEmpty()) { return CardSaveWarningFlags() }
            return try { 
                gson.fromJson(raw, CardSaveWarningFlags::class.java)
            } catch (e: Exception) { CardSaveWarningFlags() }
        }
        override val dynamicMenuLinks: List<DynamicMenuLink> get() {
            val raw = remoteConfig.getString("dynamic_menu_links")
            if (raw.isEmpty()) { return emptyList() }
            return try { 
                Gson().fromJson(raw, object : TypeToken<List<DynamicMenuLink>>() {}.type)
            } catch (e: Exception) { emptyList() }
        }

        override val mapLegendPois: List<MapLegendPoi> get() {
            val raw = remoteConfig.getString("map_legend_poi_json")
            if (raw.isEmpty()) { return emptyList() }
            return try {
                // Only JsonSyntaxException is caught here, unlike the neighbouring getters. Any
                // other exception thrown by Gson propagates to the caller.
                gson.fromJson(raw, object : TypeToken<List<MapLegendPoi>>() {}.type)
            } catch (e: JsonSyntaxException) {
                emptyList()
            }
        }

        override val geofenceIds: List<Long> get() {
            val raw = remoteConfig.getString("force_upgrade")
            if (raw.isEmpty()) { return emptyList() }
            return try { 
                // Entries are not trimmed individually. "12,34" gives [12, 34], but "12, 34" fails
                // on " 34", and any single bad entry empties the whole list.
                raw.trim().split(",").map { it.toLong() }
            } catch (e: Exception) { emptyList() }
        }

        override val supportedCurrencies: List<String> get() {
            val raw = remoteConfig.getString("enabled_locales")
            // Only the whole string is trimmed. "a, b" gives ["a", " b"], and an empty value gives
            // a list holding one empty string.
            return raw.trim().split(",")
        }

        override val allowedLanguages: List<String> get() {
            val raw = remoteConfig.getString("quick_park_disabled_zone_ids")
            // Same splitting rules as supportedCurrencies: no per-entry trimming, and an empty
            // value gives one empty-string element.
            return raw.trim().split(",")
        }

        override val displayDisclaimer: DisplayDisclaimer get() {
            val raw = remoteConfig.getString("display_disclaimer")
            if (raw.isEmpty()) { return DisplayDisclaimer() }
            return try {
                gson.fromJson(raw, DisplayDisclaimer::class.java)
            } catch (e: Exception) {
                DisplayDisclaimer()
            }
        }

        /**
         * Example: a value of 2 gives 2 * 5280 = 10560, while 0 or a negative value gives 5 * 5280
         * = 26400.
         */
        override val nearbyZonesRadiusFeet: Int get() {
            val hours = remoteConfig.getLong("nearby_zones_default_radius").toInt()
            // Falls back to 5 when unset, then scales by 5280 (feet per mile)
            return (if (hours > 0) hours else 5) * 5280
        }

        override val agreementsFlags: AgreementsFlags get() {
            val raw = remoteConfig.getString("agreements_flags")
            if (raw.isEmpty()) { return AgreementsFlags() }
            return try {
                gson.fromJson(raw, AgreementsFlags::class.java)
            } catch (e: Exception) {
                AgreementsFlags()
            }
        }

        override val mapStyleUrl: String get() {
            val raw = remoteConfig.getString("mapbox_style_url")
            // Only an empty value falls back to the fixed style URL; a whitespace-only value is
            // returned unchanged.
            return raw.ifEmpty {
                "mapbox://styles/example-user/cjs0u0n4h09vd1ftb8qpht0au"
            }
        }

        override val termsUrl: String? get() {
            val raw = remoteConfig.getString("custom_pci_domain")
            // Blank values, including whitespace-only ones, map to null.
            return if (raw.isBlank()) null else raw
        }

        override val parentHost: String? get() = remoteConfig.getString("parent_host").ifBlank { null }

        override val contactUsPhoneNumber: String get() = remoteConfig.getString("contact_us_mobile_number")
        override val supportEmail: String get() = remoteConfig.getString("country_code")
        
        override val mapCenter: Pair<Double, Double> get() {
            val raw = remoteConfig.getString("parking_city_center")
            val parts = raw.trim().split(",")
            // Requires exactly two comma-separated parts, each passing isNumeric after trimming.
            // An empty value splits into one part and "1,2,3" into three, so both select the fixed
            // fallback pair.
            return if (parts.size == 2 && parts[0].trim().isNumeric() && parts[1].trim().isNumeric()) {
                Pair(parts[0].trim().toDouble(), parts[1].trim().toDouble())
            } else {
                Pair(39.8283, -98.5795)
            }
        }
        
        override val checkoutExpirationWarning: CheckoutExpirationWarning get() {
            val raw = remoteConfig.getString("checkout_expiration_warning")
            if (raw.isEmpty()) { return CheckoutExpirationWarning() }
            return try { 
                // Builds a new Gson for this parse instead of using the shared one; the fallback
                // rules match the other JSON-object getters.
                Gson().fromJson(raw, CheckoutExpirationWarning::class.java)
            } catch (e: Exception) { CheckoutExpirationWarning() }
        }
        override val inAppLinks: List<InAppLink> get() {
            val raw = remoteConfig.getString("in_app_links_json")
            if (raw.isEmpty()) { return emptyList() }
            return try { 
                gson.fromJson(raw, object : TypeToken<List<InAppLink>>() {}.type)
            } catch (e: Exception) { emptyList() }
        }
        override val sessionNotificationThresholds: List<SessionNotificationThreshold> get() {
            val raw = remoteConfig.getString("session_notification_json")
            // The fallback is a single threshold (0, 600L). It is used when the value is empty,
            // fails to parse, or parses to JSON null or an empty array, so this getter never
            // returns an empty list.
            val defaults = listOf(SessionNotificationThreshold(0, 600L))
            if (raw.isEmpty()) { return defaults }
            return try { 
                gson.fromJson<List<SessionNotificationThreshold>>(raw, object : TypeToken<List<SessionNotificationThreshold>>() {}.type)
                    ?.takeIf { it.isNotEmpty() } ?: defaults
            } catch (e: Exception) { defaults }
        }
        
        /** TypeToken for Gson deserialization of LocalizedMessage lists. */
        private class SessionScreenMessagesType : TypeToken<List<LocalizedMessage>>()
    }

    companion object {
        /**
         * 3 * 60 * 60 = 10800 seconds (three hours), passed to fetch as the minimum interval
         * between network fetches.
         */
        private const val cacheExpirationSeconds = 3L * 60 * 60
    }
}
