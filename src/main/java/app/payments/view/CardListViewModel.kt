/*
 * Keeps one view state in a MediatorLiveData and fills it from three repository streams plus the
 * Google Pay flag. Each load call detaches the stream it attached before and attaches a fresh one.
 * Every update copies the latest state and replaces only its own field, so cards, wallets, user
 * and the flag can arrive in any order without overwriting each other. The load methods call
 * addSource and set the value directly, so they belong on the main thread.
 */
package app.payments.view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import payment.PaymentItem
import javax.inject.Inject

/**
 * View model of the payment methods list: the account's cards, wallets and user (for the PayPal
 * id), each loaded on its own into one view state, and whether Google Pay may be offered.
 */
class CardListViewModel @Inject constructor(
    private val cardRepository: CardRepository,
    val walletRepository: WalletRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    /**
     * Each Resource field stays null until its load has been called and its source has emitted, so
     * null means no answer yet rather than an empty list.
     */
    data class CardListViewState(
        val cards: Resource<List<Card>>? = null,
        val wallets: Resource<List<Wallet>>? = null,
        val user: Resource<User>? = null,
        val isGooglePayAllowed: Boolean = false
    )

    /**
     * The state starts as an all-default value, so current() and the first copy always have a
     * state to build on.
     */
    private val viewState = MediatorLiveData<CardListViewState>().apply { value = CardListViewState() }
    val state: LiveData<CardListViewState> = viewState

    /**
     * The source each load attached last, kept so the next call of the same load can remove it;
     * null before the first call.
     */
    private var cardsSource: LiveData<Resource<List<Card>>>? = null
    private var walletsSource: LiveData<Resource<List<Wallet>>>? = null
    private var userSource: LiveData<Resource<User>>? = null

    /**
     * Falls back to a fresh default state if the value is null, so the copy calls below always
     * have a state to copy.
     */
    private fun current() = viewState.value ?: CardListViewState()

    fun setGooglePayAllowed(allowed: Boolean) {
        viewState.value = current().copy(isGooglePayAllowed = allowed)
    }

    fun loadCards() {
        // The old source is removed first because addSource would otherwise keep both, and the
        // older stream could still overwrite cards after the newer one.
        cardsSource?.let { viewState.removeSource(it) }
        val source = cardRepository.getAll(true)
        cardsSource = source
        viewState.addSource(source) { viewState.value = current().copy(cards = it) }
    }

    fun loadWallets() {
        walletsSource?.let { viewState.removeSource(it) }
        val source = walletRepository.getWallets(true)
        walletsSource = source
        viewState.addSource(source) { viewState.value = current().copy(wallets = it) }
    }

    fun loadUser() {
        userSource?.let { viewState.removeSource(it) }
        // Reloading the user swaps its source in the same way as cards and wallets, and its
        // answers replace only the user field.
        val source = userRepository.load()
        userSource = source
        viewState.addSource(source) { viewState.value = current().copy(user = it) }
    }

    /** Sets the wallet's payment to the chosen item, keeping its auto-reload flag and amount. */
    fun updateWallet(walletId: Long, item: PaymentItem, autoRecharge: Boolean, rechargeAmount: Float?): LiveData<Resource<Wallet>> =
        walletRepository.updateWallet(walletId, item.paymentData, autoRecharge, rechargeAmount)
}
