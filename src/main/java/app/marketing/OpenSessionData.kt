package app.marketing

import io.parking.core.data.user.GatedToken
import io.parking.core.data.wallet.Wallet

/**
 * Data of an open session: enabled features, funding, gated token and wallets.
 */
data class OpenSessionData(
    val obriNixEnabled: Boolean? = null,
    val evChargingEnabled: Boolean? = null,
    val hasFunding: Boolean? = null,
    val token: GatedToken? = null,
    // The list of user wallets.
    val wallets: List<Wallet>? = null,
)
