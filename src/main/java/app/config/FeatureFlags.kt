/*
 * Collects the feature switches, information links and map settings read from one JSON object.
 * Each property takes the value under its @SerializedName key, and any key left out keeps the
 * constructor default.
 */
package app.config

import com.google.gson.annotations.SerializedName

/**
 * Several names differ from their keys: gated_parking_enabled fills obriNixEnabled,
 * tsa_quick_park_enabled fills quickParkEnabled, show_intro_popup_gated_parking fills
 * showIntroPopupObriNix and show_download_qr_code fills showDownloadQrCodeButton. The nullable
 * flags showAlphanumericForEnterZone, obriNixEnabled and evFilterEnabled stay null when absent,
 * unlike the plain Booleans, which leaves a missing flag distinguishable from false.
 * spaceLoadingEnabled is the only Boolean that defaults to true, gatedFundingOptionType defaults
 * to "card", and evHideRegularParkingZones is a string, not a Boolean.
 */
data class FeatureFlags(
    @SerializedName("quick_park_use_purchased_end_time")
    val quickParkUsePurchasedEndTime: Boolean = false,

    @SerializedName("show_alphanumeric_for_enter_zone")
    val showAlphanumericForEnterZone: Boolean? = null,

    @SerializedName("gated_parking_enabled")
    val obriNixEnabled: Boolean? = null,

    @SerializedName("tsa_quick_park_enabled")
    val quickParkEnabled: Boolean = false,

    @SerializedName("show_download_qr_code")
    val showDownloadQrCodeButton: Boolean = false,

    @SerializedName("gated_funding_option_type")
    val gatedFundingOptionType: String = "card",

    @SerializedName("target_state_payments_enabled")
    val targetStatePaymentsEnabled: Boolean = false,

    @SerializedName("target_state_billing_enabled")
    val targetStateBillingEnabled: Boolean = false,

    @SerializedName("ev_charging_enabled")
    val evChargingEnabled: Boolean = false,

    @SerializedName("ev_filter_enabled")
    val evFilterEnabled: Boolean? = null,

    @SerializedName("licence_plate_entry_enabled")
    val licencePlateEntryEnabled: Boolean = false,

    @SerializedName("show_intro_popup_gated_parking")
    val showIntroPopupObriNix: Boolean = false,

    @SerializedName("show_intro_popup_ev_charging")
    val showIntroPopupEvCharging: Boolean = false,

    @SerializedName("curbside_sos_enabled")
    val curbsideSOSEnabled: Boolean = false,

    @SerializedName("gated_information_link")
    val gatedInformationLink: String? = null,

    @SerializedName("ev_information_link")
    val evInformationLink: String? = null,

    @SerializedName("lpr_information_link")
    val lprInformationLink: String? = null,

    @SerializedName("gated_location_phrase")
    val gatedLocationPhrase: String? = null,

    @SerializedName("ev_hide_regular_parking_zones")
    val evHideRegularParkingZones: String? = null,

    @SerializedName("session_warning_notifications")
    val sessionWarningNotifications: SessionWarningNotifications? = null,

    @SerializedName("hide_sb_price_update")
    val hideSbPriceUpdate: Boolean = false,

    @SerializedName("min_auto_refresh_zoom_level")
    val minAutoRefreshZoomLevel: Int? = null,

    @SerializedName("map_default_zoom_level")
    val mapDefaultZoomLevel: Int? = null,

    @SerializedName("space_loading_enabled")
    val spaceLoadingEnabled: Boolean = true
)
