package ui.opensession

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.wallet.WalletRepository
import payment.PaymentItem
import payment.PaymentMethodData

/**
 * The state of an open-session screen (licence plate, gated, EV): the account's cards and wallets,
 * the config, and the open sessions checked before auto reload is switched.
 */
open class OpenSessionViewModel(
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    private val sessionRepository: SessionRepository,
    val appPreferences: AppPreferences,
    val configRepository: ConfigRepository
) : ViewModel() {

    protected val state = MediatorLiveData(WalletViewModel())
    private val config = MediatorLiveData<Resource<AppConfig>>()

    /** Google Pay as what would reload the parking wallet, set before the wallet purchase opens (Google Pay is never ready here). */
    private var googlePayReloadParkingToken: PaymentItem? = null

    fun setGooglePayReloadParkingToken(method: PaymentItem) {
        googlePayReloadParkingToken = method
    }

    fun currentState(): WalletViewModel = state.value!!

    fun updateState(newState: WalletViewModel) {
        state.value = newState
    }

    fun stateUpdates(): LiveData<WalletViewModel> = state

    fun configUpdates(): LiveData<Resource<AppConfig>> = config

    /** Loads the cards, the wallets and the config again. */
    open fun refresh() {
        val cards = cardRepository.getAll(true)
        // Once the cards are in, the screen's payment rows are ready (the screens' loading state).
        state.addSource(cards) { updateState(currentState().copy(cards = it, loading = it.status == Status.SUCCESS)) }
        val wallets = walletRepository.getWallets(true)
        state.addSource(wallets) { updateState(currentState().copy(wallets = it)) }
        val offers = walletRepository.getOffers()
        state.addSource(offers) { updateState(currentState().copy(offers = it)) }
        val loaded = configRepository.loadConfig()
        config.addSource(loaded) {
            if (it.status == Status.SUCCESS) updateState(currentState().copy(config = it.data))
            config.value = it
        }
    }

    fun retry() = refresh()

    fun applyConfig(appConfig: AppConfig) {
        updateState(currentState().copy(config = appConfig))
    }

    /** The sessions are asked for; the screen gets them once, to decide whether auto reload may change. */
    fun checkActiveSessions() {
        val sessions = sessionRepository.getAll()
        state.addSource(sessions) {
            if (it.status == Status.LOADING) return@addSource
            state.removeSource(sessions)
            updateState(currentState().copy(sessions = it.data.orEmpty()))
        }
    }

    /** The screen has shown the sessions: the state drops them until they are asked for again. */
    fun refreshSessions() {
        if (currentState().sessions != null) updateState(currentState().copy(sessions = null))
    }

    fun selectCardPayment() = updateState(currentState().copy(walletSelected = false, paymentsEnabled = true))

    fun selectWalletPayment() = updateState(currentState().copy(walletSelected = true, paymentsEnabled = true))

    fun setAwaitingCards(awaiting: Boolean) = updateState(currentState().copy(awaitingCards = awaiting))

    /** The wallet [walletId] reloads from the card [cardId], or from the account's PayPal ([paymentMethod] "paypal"). */
    fun reloadWallet(walletId: Long, cardId: Long?, paymentMethod: String?) {
        val wallet = currentState().wallets?.data?.firstOrNull { it.id == walletId }
        val payment = PaymentMethodData(cardId = cardId, paypalId = wallet?.paypal_id?.takeIf { paymentMethod == "paypal" })
        val reloaded = walletRepository.updateWallet(walletId, payment, true, wallet?.rechargeAmount)
        state.addSource(reloaded) {
            if (it.status == Status.LOADING) return@addSource
            state.removeSource(reloaded)
            val wallets = walletRepository.getWallets(true)
            state.addSource(wallets) { updateState(currentState().copy(wallets = it)) }
        }
    }
}
