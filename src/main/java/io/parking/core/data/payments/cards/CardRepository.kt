/*
 * Wraps CardService for the card screens. Each method returns the call's LiveData through
 * loadResource, which posts LOADING and then the outcome. The list from getAll is cached in
 * memory, and the add, update, TSP update and delete calls clear it on success so that the next
 * getAll goes to the server. Single-card reads and the accepted-types call leave the cache as it
 * is.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.payments.loadResource
import io.parking.core.data.Resource
import io.parking.core.data.payments.AcceptedCardTypeResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The account's cards. The last list loaded is kept and given again unless a reload is forced; any
 * change to a card drops it.
 */
@Singleton
class CardRepository @Inject constructor(private val service: CardService) {

    /**
     * Null means the list is not loaded or is stale. Only a successful getAll sets it, and
     * getCardById never does.
     */
    private var cards: List<Card>? = null

    fun getAll(forceReload: Boolean = false): LiveData<Resource<List<Card>>> {
        val cached = cards
        if (!forceReload && cached != null) {
            // A cached list comes back at once as SUCCESS, with no LOADING value first.
            return MediatorLiveData<Resource<List<Card>>>().apply { value = Resource.success(cached) }
        }
        // An empty response (a 204 or no body) stores null, so the next call fetches the list
        // again.
        return loadResource(service.getAll()) { cards = it }
    }

    fun getCardById(id: Long): LiveData<Resource<Card>> = loadResource(service.getById(id))

    fun addNew(
        cardNumber: String,
        cvv: Int?,
        expMonth: Int,
        expYear: Int,
        holderName: String?,
        zipCode: String?,
        deviceSessionId: String?,
        preferred: Boolean,
        nickname: String?,
        isDefault: Boolean?
    ): LiveData<Resource<Card>> = loadResource(
        service.addNew(CardService.AddCard(cardNumber, cvv, expMonth, expYear, zipCode, deviceSessionId, preferred, nickname, isDefault, holderName))
    ) { cards = null }

    fun addNewNonPCI(body: CardService.AddCardNonPCI): LiveData<Resource<Card>> =
        loadResource(service.addNewNonPCI(body)) { cards = null }

    fun update(id: Long, expMonth: Int?, expYear: Int?, holderName: String?, zipCode: String?, nickname: String?, isDefault: Boolean?): LiveData<Resource<Card>> =
        loadResource(service.update(id, CardService.UpdateCard(expMonth, expYear, zipCode, nickname, isDefault, holderName = holderName))) { cards = null }

    /**
     * Uses the same PUT as update but also sends billing name, address, country and phone, which
     * update leaves at their null defaults.
     */
    fun updateTSP(
        id: Long,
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
    ): LiveData<Resource<Card>> = loadResource(
        service.update(id, CardService.UpdateCard(expMonth, expYear, zipCode, nickname, isDefault, firstName, lastName, addressLine1, addressLine2, city, state, holderName, country, phoneNumber))
    ) { cards = null }

    fun delete(id: Long): LiveData<Resource<Card>> = loadResource(service.delete(id)) { cards = null }

    fun getOperatorCardTypes(): LiveData<Resource<AcceptedCardTypeResponse>> = loadResource(service.getOperatorCardTypes())
}
