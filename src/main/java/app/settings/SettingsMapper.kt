package app.settings

/**
 * The payment config's gated funding option type ("gated_funding_option_type"): gated and EV
 * sessions are paid by card ("card", the default) or from the wallet ("wallet").
 */
sealed class SettingsMapper {
    object Card : SettingsMapper()
    object Wallet : SettingsMapper()

    companion object {
        fun fromValue(value: String?): SettingsMapper = if (value == "wallet") Wallet else Card

        /** Whether the open sessions are paid from the wallet (the tab then shows the wallet, not a card). */
        fun isCommercialZone(value: String?): Boolean = fromValue(value) == Wallet

        /** The support address as the settings give it; no other form of it is known here. */
        fun map(supportEmail: String): String = supportEmail
    }
}
