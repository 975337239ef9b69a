/*
 * Holds the payment choice shared across checkout and wallet screens: the selected method, card,
 * wallet, payment details, and flags for loading, success and errors, which screens set and
 * observe. selectPaymentMethod publishes a choice, first loading the user's PayPal id when PayPal
 * is picked. updatePaymentWithGPayToken fetches and saves a PCI token, then exchanges a Google Pay
 * token. It rebuilds the current selection around the result: a new-wallet or existing-wallet
 * method keeps its wallet data, and anything else becomes a GooglePayMethod. Failures post a
 * network error message id instead of a selection.
 */
package app.display

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.parking.core.R
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import kotlinx.coroutines.launch
import logging.ErrorLogger
import payment.PaymentItem
import paymentmethod.GooglePayMethod
import paymentmethod.NewWalletMethod
import paymentmethod.PayPalMethod
import paymentmethod.WalletMethod
import purchase.WalletPurchase.PaymentDetails
import javax.inject.Inject

class SelectedPaymentSharedViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val pciTokenRepository: PCITokenRepository,
    private val pciPaymentRepository: PCIPaymentRepository
) : ViewModel() {
    var chargeOptions: ChargeOptions? = null
    var wallet: Wallet? = null
        /**
         * Only changed through updateWallet.
         */
        private set
    var selectedPaymentDetails: PaymentDetails? = null
        /**
         * Only changed through updatePaymentDetails, and cleared by reset.
         */
        private set

    var processing: Boolean = false
    val selectedMethod = MutableLiveData<PaymentItem>()
    val selectedCard = MutableLiveData<Card>()
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val paypalAvailable = MutableLiveData<Boolean>()
    val walletReady = MutableLiveData<Boolean>()
    val errorMessageId = MutableLiveData<Int>()
    /** A card was chosen, or added, for the payment under way (checkout, wallet reload). */
    val cardSelected = MutableLiveData<Boolean>()
    /** A payment method was added from a payment flow, which can go on with it. */
    val paymentAdded = MutableLiveData<Boolean>()

    /**
     * Clears the in-flight state for a new attempt. The card, wallet, charge options, success and
     * error values are left as they are.
     */
    fun reset() {
        processing = false
        loading.value = false
        selectedMethod.value = null
        selectedPaymentDetails = null
    }

    fun setLoading(value: Boolean) {
        loading.value = value
    }

    fun setSuccess(value: Boolean) {
        success.value = value
    }

    fun setWalletReady(value: Boolean) {
        walletReady.value = value
    }

    fun setCardSelected(value: Boolean) {
        cardSelected.value = value
    }

    fun setPaymentAdded(value: Boolean) {
        paymentAdded.value = value
    }

    fun setPaypalAvailable(value: Boolean) {
        paypalAvailable.value = value
    }

    fun setSelectedCard(card: Card) {
        selectedCard.value = card
    }

    fun updateWallet(wallet: Wallet) {
        this.wallet = wallet
    }

    fun updatePaymentDetails(wallet: PaymentDetails) {
        selectedPaymentDetails = wallet
    }

    fun selectPaymentMethod(selectedMethod: PaymentItem) {
        if (selectedMethod.type != PaymentItem.PaymentItemType.PAYPAL) {
            // postValue delivers on the main thread later, so selectedMethod.value can still hold
            // the old item right after this returns.
            this.selectedMethod.postValue(selectedMethod)
            return
        }

        // PayPal needs the user's PayPal id, which is loaded asynchronously
        viewModelScope.launch {
            // A load that yields no data ends quietly and keeps the previous selection.
            val value = userRepository.loadAsync().data ?: return@launch
            // Without a paypalId, nothing is posted.
            value.paypalId?.toLong()?.let {
                this@SelectedPaymentSharedViewModel.selectedMethod.postValue(PayPalMethod(it))
            }
        }
    }

    fun updatePaymentWithGPayToken(gPayToken: String) =
        viewModelScope.launch {
            // The user's PCI token must arrive and be saved first. An error or an empty result
            // posts the network error and stops before the Google Pay token is exchanged.
            val token = userRepository.getPCITokenAsync()
            token.error?.also {
                ErrorLogger.log("$it: ${token.message}")
                errorMessageId.postValue(R.string.error_network_error)
                return@launch
            }

            val tokenValue = token.data
            if (tokenValue == null) {
                errorMessageId.postValue(R.string.error_network_error)
                return@launch
            }
            pciTokenRepository.save(tokenValue)

            // The token from this exchange is attached to the current selection in the branches
            // below.
            val tokenResource = pciPaymentRepository.getPCITokenAsync(gPayToken)
            val tokenData = tokenResource.data

            if (tokenData != null) {
                // Branches on the method selected right now, so the token goes onto whatever the
                // user picked before paying with Google Pay.
                if (selectedMethod.value?.type == PaymentItem.PaymentItemType.NEW_WALLET) {
                    val wallet: NewWalletMethod? = selectedMethod.value as? NewWalletMethod
                    // Copies the new wallet's card and the stored payment details, using empty
                    // strings and zeros where values are missing, and adds the exchanged token.
                    val walletData = WalletPurchaseData(
                        wallet?.purchaseData?.cardId,
                        wallet?.purchaseData?.cardType ?: "",
                        selectedPaymentDetails?.chargeTime ?: 0L,
                        selectedPaymentDetails?.conversionCode ?: "",
                        selectedPaymentDetails?.country ?: "",
                        selectedPaymentDetails?.feeCoupInCents ?: 0F,
                        selectedPaymentDetails?.feeCouponCode ?: 0F,
                        selectedPaymentDetails?.feePercentage ?: "",
                        selectedPaymentDetails?.parkingMoneyPotId,
                        tokenData.token
                    )
                    selectPaymentMethod(NewWalletMethod(walletData))
                    return@launch
                }
                else if (selectedMethod.value?.type == PaymentItem.PaymentItemType.WALLET) {
                    val wallet: WalletMethod? = selectedMethod.value as? WalletMethod
                    val walletData = wallet?.wallet
                    // If the selection is not a WalletMethod or has no wallet, nothing is posted,
                    // yet the coroutine still ends here.
                    walletData?.let {
                        val paymentRequest =
                            WalletMethod(
                                it,
                                tokenData.token
                            )
                        selectPaymentMethod(paymentRequest)
                    }
                    return@launch
                } else {
                    // This branch does not return, so the check below still runs and logs an error
                    // if the result carried one alongside its data.
                    selectPaymentMethod(GooglePayMethod(tokenData.token))
                }
            }

            // With null data no selection was made above, so the user is shown the network error
            // message.
            if (tokenResource.data == null || tokenResource.error != null) {
                ErrorLogger.log("${tokenResource.error}: ${tokenResource.message}")
                errorMessageId.postValue(R.string.error_network_error)
            }
        }
}
