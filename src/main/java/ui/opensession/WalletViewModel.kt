package ui.opensession

import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.parking.core.data.user.Gated
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet

/**
 * What an open-session screen (licence plate, gated, EV) shows: the account's cards, wallets and
 * the offers to buy one, the user and the gated pass, the config, and the open sessions checked
 * before auto reload changes ([sessions], held until the screen has shown them). [autoReload] says
 * the user has acknowledged auto reload, [autoReloadEnabled] whether it is on.
 */
data class WalletViewModel(
    val cards: Resource<List<Card>>? = null,
    val wallets: Resource<List<Wallet>>? = null,
    val offers: Resource<List<Offer>>? = null,
    val sessions: List<Session>? = null,
    val openSessions: Resource<List<Session>>? = null,
    val user: Resource<User>? = null,
    val gated: Resource<Gated>? = null,
    val config: AppConfig? = null,
    val walletSelected: Boolean = false,
    val paymentsEnabled: Boolean = false,
    val loading: Boolean = false,
    val processing: Boolean = false,
    val autoReload: Boolean = false,
    val autoReloadEnabled: Boolean = false,
    val awaitingCards: Boolean = false,
    val isPaymentRequired: Boolean? = null,
    val isAuthorizationRequired: Boolean? = null
) {
    fun cards() = cards
    fun wallets() = wallets
    fun offers() = offers
    fun sessions() = sessions
    fun user() = user
    fun gated() = gated
    fun config() = config
    fun isWalletSelected() = walletSelected
    fun isPaymentEnabled() = paymentsEnabled
    fun isLoading() = loading
    fun isProcessing() = processing
    fun isAutoReloadEnabled() = autoReloadEnabled
    /** Gated parking is on: the account has its gate pass. */
    fun isObriNixActive() = (user?.data?.gated ?: gated?.data)?.gatedToken?.userToken != null
}
