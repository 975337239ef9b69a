/*
 * Loads, adds, edits and deletes saved cards through CardRepository, and fetches a PCI account key
 * and payment token in coroutines. Repository calls return LiveData of Resource. The coroutine
 * calls report instead through errorCodeData, authAccountKeyData and cardTokenData. setCardId
 * drives cardResource, and updateCard and updateCardTsp act on whichever card cardResource
 * currently holds. Several streams copy their LOADING status into the one shared loadingState.
 */
package io.parking.core.ui.scenes.payments.card

import analytics.AnalyticsTrackerImpl
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import events.EventParams
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.payments.AcceptedCardTypeResponse
import io.parking.core.data.payments.CardPaymentTokenService
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.Gated
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import kotlinx.coroutines.launch
import logging.Logger
import javax.inject.Inject

class CardViewModel @Inject constructor(
    val repository: CardRepository,
    private val settingsRepo: ConfigRepository,
    private val preferences: AppPreferences,
    private val userRepository: UserRepository,
    private val pciTokenRepository: PCITokenRepository,
    private val pciPaymentRepository: PCIPaymentRepository,
    private val sessionRepository: SessionRepository,
    private val walletRepository: WalletRepository,
) : ViewModel() {

    val cardLiveData: MutableLiveData<Card> = MutableLiveData()

    val errorCodeData = MutableLiveData<Int>()
    val authAccountKeyData = MutableLiveData<String>()
    val cardTokenData = MutableLiveData<String>()
    private val cardIdData = MutableLiveData<Long>()

    val savingState: MutableLiveData<Boolean> = MutableLiveData()
    var keyRequested = false
        private set

    /**
     * Queries the repository again each time a new card ID is posted; a null ID yields an empty
     * AbsentLiveData. Like any switchMap result, it follows the repository only while it has an
     * active observer, so its value stays empty until something observes it.
     */
    val cardResource = cardIdData.switchMap { cardId ->
        cardId?.let {
            repository.getCardById(cardId)
        } ?: run {
            AbsentLiveData.create()
        }
    }

    var enabled = true
    var isEditMode = true
    var isPickingCard = false
    val savedCard = MutableLiveData<Card>()
    /**
     * Created once with the view model, unlike the getter properties below, which start a new
     * repository query on every read.
     */
    val cardsResource = repository.getAll(false)
    /**
     * postValue delivers false later on the main thread, so the value can still be null right
     * after construction.
     */
    val loadingState = MutableLiveData<Boolean>().apply { postValue(false) }

    /**
     * This is a getter: every read calls loadConfig again and returns a fresh LiveData, so callers
     * should read it once and keep the result.
     */
    val settings: LiveData<Resource<AppConfig>>
        get() = settingsRepo.loadConfig()

    val acceptedCardTypes: LiveData<Resource<AcceptedCardTypeResponse>>
        get() = repository.getOperatorCardTypes().map {
            // Any status other than LOADING clears loadingState, whether success or error. Because
            // several streams share the flag, the latest emission from any of them decides it.
            when (it.status) {
                Status.LOADING -> {
                    loadingState.postValue(true)
                }

                else -> {
                    loadingState.postValue(false)
                }
            }
            it
        }

    val sessions: LiveData<Resource<List<Session>>>
        get() = sessionRepository.getAll().map {
            when (it.status) {
                Status.LOADING -> {
                    loadingState.postValue(true)
                }

                else -> {
                    loadingState.postValue(false)
                }
            }
            it
        }

    val wallets: LiveData<Resource<List<Wallet>>>
        get() = walletRepository.getWallets(true)

    fun setSaving(isSaving: Boolean) {
        savingState.postValue(isSaving)
    }

    fun setCardId(cardId: Long) {
        cardIdData.postValue(cardId)
    }

    fun updateCard(
        expMonth: Int?,
        expYear: Int?,
        holderName: String?,
        zipCode: String?,
        nickname: String?,
        isDefault: Boolean?
    ): LiveData<Resource<Card>> {
        // Acts only when cardResource has loaded a card, which needs both setCardId and an
        // observer on cardResource. Otherwise an empty AbsentLiveData is returned and nothing is
        // sent.
        val card = cardResource.value?.data
        return if (card != null) {
            repository.update(card.id, expMonth, expYear, holderName, zipCode, nickname, isDefault)
        } else {
            AbsentLiveData.create()
        }
    }

    /** A card's expiry, postal code, nickname and billing address, as [updateCardTsp] sends them. */
    fun updateCardWithBilling(
        expMonth: Int?, expYear: Int?, zipCode: String?, nickname: String?, firstName: String?, lastName: String?,
        addressLine1: String?, addressLine2: String?, city: String?, state: String?, isDefault: Boolean?
    ) = updateCardTsp(expMonth, expYear, null, firstName, lastName, addressLine1, addressLine2, city, state,
        zipCode, null, null, nickname, isDefault)

    /**
     * Sends the fuller set of fields, including name parts, address, country and phone.
     * updateCardWithBilling calls it with holderName, country and phoneNumber left null.
     */
    fun updateCardTsp(
        expMonth: Int?,
        expYear: Int?,
        holderName: String?,
        firstName: String?,
        lastName: String?,
        addressLine1: String?,
        addressLine2: String?,
        city: String?,
        state: String?,
        zipCode: String?,
        country: String?,
        phoneNumber: String?,
        nickname: String?,
        isDefault: Boolean?
    ): LiveData<Resource<Card>> {
        // Same precondition as updateCard: without a loaded card nothing is sent.
        val card = cardResource.value?.data
        return if (card != null) {
            repository.updateTSP(
                card.id,
                expMonth,
                expYear,
                holderName,
                firstName,
                lastName,
                addressLine1,
                addressLine2,
                city,
                state,
                zipCode,
                country,
                phoneNumber,
                nickname,
                isDefault
            )
        } else {
            AbsentLiveData.create()
        }
    }


    /**
     * Passes the ID straight to the repository, so it does not depend on cardResource having
     * loaded.
     */
    fun deleteCard(id: Long): LiveData<Resource<Card>> {
        return repository.delete(id)
    }

    /**
     * Runs in viewModelScope, so it is cancelled when the view model is cleared. On error it logs,
     * records an analytics event with the code and message, posts the code to errorCodeData, and
     * stops.
     */
    fun getAuthAccountKey(context: Context) = viewModelScope.launch {
        val result = userRepository.getPCITokenAsync()

        if (result.error != null) {
            Logger.error("${result.error}: ${result.message}")
            AnalyticsTrackerImpl(context).logEvent(
                "account_card_save_account_key_failed",
                EventParams.of(
                    Pair("code", result.error.code.toString()),
                    Pair("message", result.message)
                )
            )
            errorCodeData.postValue(result.error.code)
            return@launch
        }

        val resultData = result.data
        // A result with no error but no data is still reported as a failure.
        if (resultData == null) {
            // string resource id posted as the error code
            errorCodeData.postValue(2131951950)
            return@launch
        }
        val accountKey = resultData.accountKey
        // The token is saved before the key is posted, so it is already stored when observers
        // receive the key.
        pciTokenRepository.save(resultData)
        authAccountKeyData.postValue(accountKey)
    }

    /**
     * Handles errors the same way as getAuthAccountKey but logs its own analytics event; on
     * success the token goes to cardTokenData.
     */
    fun requestPaymentToken(
        paymentData: CardPaymentTokenService.CardPaymentData,
        context: Context
    ) =
        viewModelScope.launch {
            val result = pciPaymentRepository.getPCIPaymentTokenAsync(paymentData)
            if (result.error != null) {
                Logger.error("${result.error}: ${result.message}")
                AnalyticsTrackerImpl(context).logEvent(
                    "account_card_save_pci_payment_failed",
                    EventParams.of(
                        Pair("code", result.error.code.toString()),
                        Pair("message", result.message)
                    )
                )
                errorCodeData.postValue(result.error.code)
            } else {
                // A success with no data posts an empty string, so observers must treat "" as
                // meaning no token.
                cardTokenData.postValue(result.data?.token ?: "")
            }
        }

    /**
     * Builds UpdateGatedToken from true and an empty list, and returns the repository's result
     * stream.
     */
    fun updateObriNix(): LiveData<Resource<Gated>> {
        val payload = UserService.UpdateGatedToken(true, listOf())
        return userRepository.updateForObriNix(payload)
    }

    fun addCard(
        cardNumber: String,
        cvv: Int?,
        expMonth: Int,
        expYear: Int,
        holderName: String?,
        zipCode: String?,
        nickname: String?,
        deviceSessionId: String?,
        isDefault: Boolean?
    ): LiveData<Resource<Card>> {
        // preferenceForNewCard is read from AppPreferences at call time rather than supplied by
        // the caller.
        var resource = repository.addNew(
            cardNumber,
            cvv,
            expMonth,
            expYear,
            holderName,
            zipCode,
            deviceSessionId,
            preferences.preferenceForNewCard(),
            nickname,
            isDefault
        )

        // The mapping runs only while the returned LiveData is observed, so loadingState changes
        // only if the caller observes it.
        return resource.map {
            when (it.status) {
                Status.LOADING -> {
                    loadingState.postValue(true)
                }

                else -> {
                    loadingState.postValue(false)
                }
            }
            it
        }
    }

    fun addCardNonPci(body: CardService.AddCardNonPCI): LiveData<Resource<Card>> {
        // Copies the loading status into loadingState the same way addCard does, for a card added
        // from the non-PCI request body.
        return repository.addNewNonPCI(body).map {
            when (it.status) {
                Status.LOADING -> {
                    loadingState.postValue(true)
                }

                else -> {
                    loadingState.postValue(false)
                }
            }
            it
        }
    }
}
