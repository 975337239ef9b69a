/*
 * Maps the agreements JSON keys onto a switch that is off by default and two optional link
 * strings.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class AgreementsFlags(
    @SerializedName("agreements_flags_enabled")
    val agreementsFlagsEnabled: Boolean = false,

    @SerializedName("privacy_policy_link")
    val privacyPolicyLink: String? = null,

    @SerializedName("terms_and_conditions_link")
    val termsAndConditionsLink: String? = null,
)
