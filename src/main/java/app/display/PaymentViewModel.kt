/*
 * Supplies the payment method list by delegating to four injected repositories: cards and wallets
 * are each fetched with the flag true, and the user is loaded whatever showLoader says. The zone
 * id is the only state kept here: setZoneId feeds it, and getZone turns each id into that zone's
 * lookup.
 */
package app.display

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import javax.inject.Inject

/** The payment method list's data (select_payment): the account's cards, wallets and user, and the quote's zone. */
class PaymentViewModel @Inject constructor(
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val zoneRepository: ZoneRepository
) : ViewModel() {
    private val zoneId = MutableLiveData<Long>()

    fun setZoneId(id: Long) {
        zoneId.value = id
    }

    /**
     * Emits nothing until setZoneId has run; setting id 5 then 7 moves the result from zone 5's
     * source to zone 7's.
     */
    fun getZone(): LiveData<Resource<Zone>> = zoneId.switchMap { zoneRepository.getZoneById(it) }

    fun getCards(): LiveData<Resource<List<Card>>> = cardRepository.getAll(true)

    fun getWallets(): LiveData<Resource<List<Wallet>>> = walletRepository.getWallets(true)

    fun getUser(@Suppress("UNUSED_PARAMETER") showLoader: Boolean): LiveData<Resource<User>> = userRepository.load()
}
