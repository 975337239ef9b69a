/*
 * Coordinates the payment-confirmation step: it loads a quote, starts or extends a parking session
 * against it, and works out how many wallet recharges a payment needs. Calling setQuoteId pushes
 * the id into quoteIdLiveData, which switchMap turns into the quote stream, which in turn reloads
 * cards. The session methods read quote.value directly, so they return an absent LiveData unless a
 * quote has already been delivered to an active observer. Each session call is mapped so that its
 * Resource status drives the shared loading flag. Session-created state is handed to a
 * DisplayRulesViewModel coordinator.
 */
package app.display

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.checkout.countdown.CheckoutExpirationCountdownState
import payment.PaymentItem
import payment.PaymentItem.PaymentItemType
import paymentmethod.WalletMethod
import io.parking.core.config.ConfigRepository
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.getWalletOption
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import kotlinx.coroutines.launch
import crashreporting.CrashReporter
import kotlin.math.ceil

class ConfirmPaymentViewModel(private val quoteRepository: QuoteRepository,
                              private val cardRepository: CardRepository,
                              private val sessionRepository: SessionRepository,
                              private val walletRepository: WalletRepository,
                              private val userRepository: UserRepository,
                              private val userSettingsProvider: UserSettingsProvider,
                              private val afterSessionCreatedCoordinator: DisplayRulesViewModel,
                              private val crashReporter: CrashReporter,
                              private val appSettingsRepository: ConfigRepository) : ViewModel() {

    /**
     * Mirrors the last id given to setQuoteId synchronously, whereas quoteIdLiveData only receives
     * it later through postValue.
     */
    var quoteId: Long? = null
    private var validationCode: String? = null
    private var location: Location? = null

    /**
     * Fed by postValue, so its value is set on a later main-thread pass; addValidationCode reads
     * it and may still see null straight after setQuoteId.
     */
    private val quoteIdLiveData: MutableLiveData<Long> = MutableLiveData()
    private val sessionIdLiveData: MutableLiveData<Long> = MutableLiveData()

    /**
     * postValue(false) lands asynchronously, so value stays null until the main looper runs the
     * post.
     */
    val loading = MutableLiveData<Boolean>().apply { postValue(false) }
    val processing = MutableLiveData<Boolean>().apply { postValue(false) }

    /**
     * Each new id replaces the repository source, and only the latest quote id's LiveData is
     * followed; a null id yields an absent LiveData instead of a repository call.
     */
    val quote = quoteIdLiveData.switchMap {
        quoteId ->
        if (quoteId == null) {
            AbsentLiveData.create<Quote>()
        } else {
            quoteRepository.getQuote(quoteId)
        }
    }

    /**
     * Has no null guard, unlike quote; it relies on setSessionId being the only writer.
     */
    val sessionResult: LiveData<Resource<Session>> = sessionIdLiveData.switchMap {
        sessionId -> sessionRepository.get(sessionId)
    }

    /**
     * The emitted quote is ignored; every quote emission simply refetches all cards.
     */
    val cards = quote.switchMap {
        cardRepository.getAll()
    }

    /**
     * Config is read once at construction, so later config changes do not toggle the warning for
     * this instance.
     */
    private val checkoutExpirationWarningEnabled = appSettingsRepository.getCurrentConfig().checkoutExpirationWarning.checkoutExpirationWarningEnabled

    val expirationCountdown = CheckoutExpirationCountdownState(
            appSettingsRepository.getCurrentConfig().checkoutExpirationWarning.checkoutExpirationTimeToTriggerSec,
            appSettingsRepository.getCurrentConfig().checkoutExpirationWarning.checkoutExpirationWarningDurationSec)

    /**
     * The countdown runs in viewModelScope and is therefore cancelled when the ViewModel is
     * cleared.
     */
    init {
        if (checkoutExpirationWarningEnabled) {
            viewModelScope.launch {
                expirationCountdown.start()
            }
        }
    }

    fun notifySessionCreated(sessionId: Long) {
        afterSessionCreatedCoordinator.setSessionId(sessionId)
    }

    fun setLocation(location: Location) {
        this.location = location
    }

    fun setLastUsedCardId(cardId: Long?) {
        userSettingsProvider.setLastUsedCard(cardId)
    }

    fun setQuoteId(quoteId: Long) {
        this.quoteId = quoteId
        quoteIdLiveData.postValue(quoteId)
    }

    fun setAfterSessionFlag(enableSMS: Boolean) {
        afterSessionCreatedCoordinator.setSmsEnabled(enableSMS)
    }

    fun setSessionId(sessionId: Long) {
        // Uses setValue, which LiveData only allows on the main thread, so callers must be on it.
        sessionIdLiveData.value = sessionId
    }

    fun setValidationCode(code: String?) {
        this.validationCode = code
    }

    /**
     * With no loaded quote this returns an absent LiveData without calling the repository. The
     * loading side effect runs only while the returned LiveData is observed: true during LOADING,
     * false for any other status.
     */
    fun startSession(): LiveData<Resource<Session>> {
        return quote.value?.let {
            quote ->
            sessionRepository.startSession(quote, location?.longitude, location?.latitude)
                    .map { input ->
                        if (input.status == Status.LOADING) {
                            loading.postValue(true)
                        } else {
                            loading.postValue(false)
                        }
                        input
                    }
        } ?: AbsentLiveData.create()
    }

    /**
     * Same flow as startSession, except that the payment item's paymentData is passed along with
     * the quote.
     */
    fun startSessionWithPayment(paymentItem: PaymentItem): LiveData<Resource<Session>> {
        return  quote.value?.let {
            quote ->
            sessionRepository.startSession(quote, paymentItem.paymentData, location?.longitude, location?.latitude)
                    .map { input ->
                if (input.status == Status.LOADING) {
                    loading.postValue(true)
                } else {
                    loading.postValue(false)
                }
                input
                    }
        } ?: AbsentLiveData.create()
    }

    /**
     * Uses the code passed in, not the validationCode field stored by setValidationCode.
     */
    fun startSessionWithValidationCode(validationCode: String): LiveData<Resource<Session>> {
        return quote.value?.let {
            quote ->
            sessionRepository.startSession(quote, validationCode, location?.longitude, location?.latitude)
                    .map { input ->
                        if (input.status == Status.LOADING) {
                            loading.postValue(true)
                        } else {
                            loading.postValue(false)
                        }
                        input
                    }
        } ?: AbsentLiveData.create()
    }

    fun updateWallet(quoteId: Long, paymentItem: PaymentItem, showLoader: Boolean, amount: Float?): LiveData<Resource<Wallet>> {
        return walletRepository.updateWallet(quoteId, paymentItem.paymentData, showLoader, amount)
    }

    /**
     * Keyed on quoteIdLiveData's current value rather than the quoteId field, so it returns absent
     * until the posted id has arrived.
     */
    fun addValidationCode(validationCode: String): LiveData<Resource<Quote>> {
        return quoteIdLiveData.value?.let {
            quoteRepository.addValidationCode(it, validationCode)
        } ?: AbsentLiveData.create()
    }

    /**
     * Counts whole recharges needed to lift balance up to adjustments. Example: adjustments 12,
     * balance 5, rechargeAmount 5 gives a shortfall of 7, and ceil(7 / 5) = 2. It returns 0 when
     * there is no shortfall or rechargeAmount is not positive.
     */
    private fun rechargeCount(balance: Float, adjustments: Float, rechargeAmount: Float): Int {
        val maxClaimableAmount = adjustments.minus(balance)
        if (maxClaimableAmount > 0 && rechargeAmount > 0.0f) {
            return ceil((maxClaimableAmount / rechargeAmount).toDouble()).toInt()
        }
        return 0
    }

    /**
     * Scans active sessions for the first one that has a transaction whose quoteId equals the
     * loaded quote's id; the labelled break leaves both loops at the first match. The input status
     * is copied through, and data is null when nothing matches or no quote is loaded.
     */
    fun findSessionForQuote(): LiveData<Resource<Session>> = sessionRepository.getActiveSessions().map { input ->
        var foundSession: Session? = null
        when (input.status) {
            Status.LOADING -> {
                loading.postValue(true)
            }
            Status.SUCCESS -> {
                loading.postValue(false)
                val quoteId = quote.value?.id
                input.data?.let {
                    sessions@ for (session in it) {
                        val transactions = session.transactions
                        if (transactions != null && transactions.isNotEmpty()) {
                            for (transaction in transactions) {
                                if (quoteId != null && transaction.quoteId == quoteId) {
                                    foundSession = session
                                    break@sessions
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                loading.postValue(false)
            }
        }
        Resource<Session>(input.status, foundSession, null)
    }

    /**
     * Returns absent if either the quote or transactionId is null.
     */
    fun extendSession(transactionId: Long?, paymentType: PaymentItem.PaymentItemType, paymentToken: String?): LiveData<Resource<Session>> {
        return quote.value?.let {
            quote ->
            transactionId?.let {
                transactionId ->

                val paymentPayload = when (paymentType) {
                    PaymentItem.PaymentItemType.WALLET -> {
                        paymentToken?.let {
                            paymentToken ->
                            val thirdPartyFundingSource = SessionService.ThirdPartyFundingSource(
                                    null, paymentToken)
                            SessionService.ExtensionPayment(thirdPartyFundingSource)
                        }
                    }
                    PaymentItem.PaymentItemType.GOOGLEPAY -> {
                        SessionService.ExtensionPayment(null, PaymentItem.PaymentItemType.GOOGLEPAY.toString().lowercase(), paymentToken)
                    }
                    else -> {
                        null
                    }
                }

                // Only reports the wallet-only/PayPal combination to the crash reporter; the
                // extension request is still sent afterwards.
                if (quote.isWalletOnly() && paymentType == PaymentItem.PaymentItemType.PAYPAL) {
                    val e = Exception("Extend session wallet only")
                    crashReporter.logException(e, "quote id" to quote.id.toString(), "session id" to transactionId.toString())
                }

                sessionRepository.extendSession(transactionId, quote.id, paymentPayload)
                        .map {
                            if (it.status == Status.LOADING) {
                                loading.postValue(true)
                            } else {
                                loading.postValue(false)
                            }
                            it
                        }
            }
        } ?: AbsentLiveData.create()
    }

    fun getAfterSessionState(): LiveData<DisplayState> {
        return afterSessionCreatedCoordinator.displayState
    }


    fun getCard(cardId: Long): LiveData<Resource<Card>> {
        return cardRepository.getCardById(cardId)
    }

    fun isCheckoutExpirationWarningEnabled() = checkoutExpirationWarningEnabled

    /**
     * Returns the same processing instance, so callers can post to it as well as observe it.
     */
    fun getProcessingState() : MutableLiveData<Boolean> {
        return processing
    }

    fun getLoadingState() : MutableLiveData<Boolean> {
        return loading
    }

    /**
     * Matching looks only at the first entry of each option's paymentMethods, compared against
     * lowercased type names. CARD takes the first option that is none of wallet, offer, PayPal or
     * Google Pay. NEW_WALLET instead matches on offer id against selectedMethod.offerId. A null
     * list or no match gives null.
     */
    fun selectPaymentOption(selectedMethod: PaymentItem, paymentOptions: List<PaymentOption>?): PaymentOption? {
        when (selectedMethod.type) {
            PaymentItemType.WALLET -> {
                val paymentOption: PaymentOption? = paymentOptions?.firstOrNull { it.paymentMethods.firstOrNull() == PaymentItemType.WALLET.toString().lowercase() }
                return paymentOption
            }
            PaymentItemType.CARD -> {
                val paymentOption: PaymentOption? = paymentOptions?.firstOrNull { it.paymentMethods.firstOrNull() != PaymentItemType.WALLET.toString().lowercase() && it.paymentMethods.firstOrNull() != PaymentOption.PaymentOptionKeys.OFFER.toString().lowercase() && it.paymentMethods.firstOrNull() != PaymentItemType.PAYPAL.toString().lowercase() && it.paymentMethods.firstOrNull() != PaymentItemType.GOOGLEPAY.toString().lowercase()}
                return paymentOption
            }
            PaymentItemType.PAYPAL -> {
                val paymentOption: PaymentOption? = paymentOptions?.firstOrNull { it.paymentMethods.firstOrNull() == PaymentItemType.PAYPAL.toString().lowercase() }
                return paymentOption
            }
            PaymentItemType.NEW_WALLET -> {
                val paymentOption: PaymentOption? = paymentOptions?.firstOrNull { it.offer?.id == selectedMethod.offerId }
                return paymentOption
            }
            PaymentItemType.GOOGLEPAY -> {
                val paymentOption: PaymentOption? = paymentOptions?.firstOrNull { it.paymentMethods.firstOrNull() == PaymentItemType.GOOGLEPAY.toString().lowercase() }
                return paymentOption
            }
        }
    }

    fun getQuoteIdValue() : Long? {
        return quoteId
    }

    fun getValidationCodeValue() : String? {
        return validationCode
    }

    fun loadUser(showLoader: Boolean): LiveData<Resource<User>> {
        return userRepository.load(showLoader)
    }

    /**
     * Only a WalletMethod produces a non-zero count. With excludePricingVariableFees, the target
     * is the adjustments of the quote's first payment option; otherwise it is the total of the
     * first wallet option. The returns inside let exit the whole function, and a missing quote or
     * option gives 0.
     */
    fun getWalletRechargeCount(paymentItem: PaymentItem?, excludePricingVariableFees: Boolean) : Int {
        (paymentItem as? WalletMethod)?.let {
            walletMethod ->
            val wallet = walletMethod.wallet
            if (excludePricingVariableFees) {
                return quote.value?.let {
                    quote ->
                    quote.paymentOptions?.firstOrNull()?.let {
                        return rechargeCount(wallet.balance, it.adjustments, wallet.rechargeAmount)
                    } ?: return 0
                } ?: 0
            } else {
                return quote.value?.getWalletOption()?.let {
                    option ->
                    option.firstOrNull()?.let {
                        return rechargeCount(wallet.balance, it.total, wallet.rechargeAmount)
                    } ?: return 0
                } ?: 0
            }
        } ?: return 0
    }

    /**
     * Defaults to showing the loader when the caller does not say otherwise.
     */
    fun getWallets(showLoader: Boolean = true): LiveData<Resource<List<Wallet>>> {
        return walletRepository.getWallets(showLoader)
    }

    fun getLastUsedCardId(): Long? {
        return userSettingsProvider.getLastUsedCard()
    }

    fun getAppSettingsRepository(): ConfigRepository {
        return appSettingsRepository
    }

}
