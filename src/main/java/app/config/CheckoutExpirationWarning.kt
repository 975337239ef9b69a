/*
 * Checkout expiration warning settings read from JSON, with times in whole seconds.
 */
package app.config

import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep the defaults: disabled, a trigger time of 180 s (3 minutes) and a duration of
 * 120 s (2 minutes).
 */
data class CheckoutExpirationWarning(
    @SerializedName("checkout_expiration_warning_enabled")
    val checkoutExpirationWarningEnabled: Boolean = false,

    @SerializedName("checkout_expiration_warning_time_to_trigger_sec")
    val checkoutExpirationTimeToTriggerSec: Int = 180,

    @SerializedName("checkout_expiration_warning_duration_sec")
    val checkoutExpirationWarningDurationSec: Int = 120
)
