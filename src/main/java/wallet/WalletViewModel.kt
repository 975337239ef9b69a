/*
 * Connects wallet screens to the quote, wallet, card, user and settings repositories, mostly by
 * handing back their LiveData unchanged. It also holds the selected payment method. Three setters
 * update it, and the purchase screen reads it when it builds payment details and before it pays.
 */
package wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import payment.PaymentItem

/**
 * Acts as the glue between Payment methods and ViewModel data sources
 */
class WalletViewModel(
    private val quoteRepository: QuoteRepository,
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    val appSettingsRepository: ConfigRepository
) : ViewModel() {

    /**
     * Written only through postValue, so a read of value right after selectMethod can still return
     * the previous method.
     */
    val selectedMethod = MutableLiveData<PaymentItem>()

    fun selectMethod(selectedMethod: PaymentItem) {
        this.selectedMethod.postValue(selectedMethod)
    }

    /**
     * The open-session screens' placeholder (Google Pay) for the purchase they open; that screen
     * has a view model of its own (not scoped to the activity), which picks its method itself.
     */
    fun setPaymentMethod(method: PaymentItem) = selectMethod(method)

    /**
     * Same effect as selectMethod; the method is stored exactly as given.
     */
    fun setReloadParkingToken(method: PaymentItem) = selectMethod(method)

    /**
     * Only the item's paymentData reaches the repository. PurchaseWalletOnlyController passes the
     * offer id as quoteId and the same amount for both money arguments.
     */
    fun createWallet(
        quoteId: Long,
        paymentItem: PaymentItem,
        initialFundAmount: Float,
        maximumAllowableOutstandingBalance: Float
    ): LiveData<Resource<Wallet>> {
        return walletRepository.createWallet(
            quoteId,
            paymentItem.paymentData,
            initialFundAmount,
            maximumAllowableOutstandingBalance
        )
    }

    fun getCards(forceReload: Boolean): LiveData<Resource<List<Card>>> {
        return cardRepository.getAll(forceReload)
    }

    fun getLastUsedCard(): Long? {
        return settingsProvider.getLastUsedCard()
    }

    fun getOffers(): LiveData<Resource<List<Offer>>> {
        return walletRepository.getOffers()
    }

    fun getQuote(quoteId: Long): LiveData<Quote> {
        return quoteRepository.getQuote(quoteId)
    }

    fun getUser(): LiveData<Resource<User>> {
        return userRepository.load()
    }
}
