package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.loadResource
import org.threeten.bp.OffsetDateTime
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Quotes from the server. The quotes asked for are kept by id, so getQuote gives a quote of this
 * run at once and asks the server only for one it has not seen.
 */
@Singleton
class QuoteRepository @Inject constructor(private val quoteService: QuoteService) {

    private val quotes = HashMap<Long, Quote>()

    /** A quote for duration minutes from startTime; with sessionId, for extending that session. */
    fun requestQuote(
        startTime: OffsetDateTime,
        duration: Long,
        zoneId: Long?,
        vehicleId: Long?,
        spaceId: Long?,
        sessionId: Long? = null
    ): LiveData<Resource<Quote>> = loadResource(quoteService.requestQuote(
        QuoteService.QuoteRequest(startTime.toString(), duration, zoneId, vehicleId, spaceId, sessionId)
    )) { quote -> quote?.let { quotes[it.id] = it } }

    /** The quote of this id; nothing is given while it loads or when it can't be had. */
    fun getQuote(quoteId: Long): LiveData<Quote> {
        quotes[quoteId]?.let { return MutableLiveData(it) }
        val source = loadResource(quoteService.getQuote(quoteId)) { quote -> quote?.let { quotes[it.id] = it } }
        return MediatorLiveData<Quote>().apply { addSource(source) { resource -> resource.data?.let { value = it } } }
    }

    fun addValidationCode(quoteId: Long, validationCode: String): LiveData<Resource<Quote>> =
        loadResource(quoteService.addValidationCode(quoteId, QuoteService.ValidationCodeBody(validationCode))) { quote ->
            quote?.let { quotes[it.id] = it }
        }
}
