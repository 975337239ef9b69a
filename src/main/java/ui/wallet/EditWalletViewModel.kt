package ui.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import payment.PaymentItem
import payment.PaymentMethodData

/**
 * The wallet edit screen's data: the wallet, the account's cards, what pays for and reloads the
 * wallet, and the reload amount picked on the screen.
 */
class EditWalletViewModel @Inject constructor(
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {
    private var selectedChargeOption: ChargeOptions? = null
    private var wallet: Wallet? = null
    private var cards: List<Card>? = null

    fun getSelectedChargeOption(): ChargeOptions? = selectedChargeOption

    fun setSelectedChargeOption(option: ChargeOptions?) {
        selectedChargeOption = option
    }

    fun getWalletRepository(): WalletRepository = walletRepository

    fun getSettingsRepository(): ConfigRepository = configRepository

    /** Gated parking and EV charging pay from wallets that reload themselves. */
    fun isAutoReloadAvailable(): Boolean =
        configRepository.getFeatureFlags().let { it.obriNixEnabled == true || it.evChargingEnabled }

    /** The account's wallet [walletId], from its wallet list. */
    fun getWallet(walletId: Long): LiveData<Resource<Wallet>> = walletRepository.getWallets(false).map { resource ->
        Resource(resource.status, resource.data?.firstOrNull { it.id == walletId }, resource.message, resource.error)
            .also { wallet = it.data ?: wallet }
    }

    fun getCards(): LiveData<Resource<List<Card>>> = cardRepository.getAll().map { it.also { cards = it.data ?: cards } }

    /** The account's default card, among the cards loaded last. */
    fun getDefaultCardId(): Long? = cards?.firstOrNull { it.isDefault }?.id

    /** Pays for and reloads the wallet with [paymentItem]; it reloads by itself by [chargeAmount] when [autoReload]. */
    fun updateWallet(walletId: Long, paymentItem: PaymentItem, autoReload: Boolean, chargeAmount: Float?): LiveData<Resource<Wallet>> =
        walletRepository.updateWallet(walletId, paymentItem.paymentData, autoReload, chargeAmount)

    /** Reloads the wallet from the card [cardId], or from its PayPal when [paymentType] is "paypal"; auto-reload stays as it is. */
    fun setReloadMethod(walletId: Long, cardId: Long?, paymentType: String?): LiveData<Resource<Wallet>> {
        val paypalId = if (paymentType == "paypal") wallet?.paypal_id else null
        return walletRepository.updateWallet(walletId, PaymentMethodData(cardId = cardId, paypalId = paypalId), wallet?.autoRecharge ?: false, null)
    }
}
