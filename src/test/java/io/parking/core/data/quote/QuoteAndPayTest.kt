/*
 * Drives the quote, rate, space and session repositories against a local backend started on port
 * 8765 for the class. Before each test an account is opened and its token stored, and one Retrofit
 * instance is built from the app's network modules for every repository to share. The tests then
 * check outcomes the server decides: prices, the pages of a zone's spaces, and the status codes
 * returned for refused quotes and payments.
 */
package io.parking.core.data.quote

import android.content.Context
import androidx.lifecycle.LiveData
import backend.Backend
import component.ParkBindings
import component.SessionsBindings
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.SpaceRepository
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import paymentmethod.CardMethod
import wa.HttpClientModule
import wa.NetworkModule
import java.util.Calendar
import testing.await
import testing.awaitValue

/**
 * A zone's quote and the session bought with it, through the repositories on the app's modules,
 * against the backend stand-in: the price from the zone's rate, a card payment, and the quotes
 * and payments the server refuses.
 */
@RunWith(RobolectricTestRunner::class)
class QuoteAndPayTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var quotes: QuoteRepository
    private lateinit var sessions: SessionRepository
    private lateinit var cards: CardRepository
    private lateinit var rates: RateRepository
    private lateinit var spaces: SpaceRepository

    /**
     * Two-digit form of next year, used as a card expiry; a current year ending in 99 wraps to 0.
     */
    private val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100

    @Before
    fun signIn() {
        val preferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
        // The token goes into the "parking" preferences, and the authorization interceptor is
        // given a TokenRepository on those same preferences.
        TokenRepository(preferences).setToken(backend.app.openAccount("+15550177"))
        val network = NetworkModule()
        val http = HttpClientModule()
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(TokenRepository(preferences)),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        quotes = QuoteRepository(ParkBindings.quoteService(retrofit))
        // The trampoline io scheduler runs the session repository's Rx work on the calling thread,
        // so await sees its result without waiting on another thread.
        sessions = SessionRepository(SessionsBindings.sessionService(retrofit), SchedulerPool(io = Schedulers.trampoline()))
        cards = CardRepository(network.cardService(retrofit))
        rates = RateRepository(ParkBindings.rateService(retrofit))
        spaces = SpaceRepository(ParkBindings.spaceService(retrofit))
    }

    /**
     * Adds a test card number with CVV 123 and postal code 90210; data!! fails the test if the
     * server refuses the card.
     */
    private fun addCard(month: Int, year: Int): Card =
        await(cards.addNew("4111111111111111", 123, month, year, null, "90210", null, false, null, null)).data!!

    @Test
    fun anHourInAZoneIsQuotedAtItsRateAndPaidWithACardStartsTheSession() {
        val card = addCard(4, nextYear)
        // Zone 1 ("1001", Market Street North) parks at $2.00 an hour; its space 14 (id 1014).
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 60, 1L, null, 1014L)).data!!
        // The total is the zone's hourly rate times one hour, and the quote's end minus its start
        // gives back the 60 minutes asked for.
        assertEquals(2.0f, quote.total)
        assertEquals(60L, Duration.between(quote.startTime, quote.endTime).toMinutes())
        assertEquals(listOf("visa", "mastercard", "amex", "discover"), quote.paymentOptions!!.first().paymentMethods)
        assertFalse(quote.isWalletOnly())
        // Fetching the quote again by its id yields an equal object.
        assertEquals(quote, awaitValue(quotes.getQuote(quote.id)))

        val started = await(sessions.startSession(quote, CardMethod(card).paymentData, null, null))
        assertEquals(Status.SUCCESS, started.status)
        val session = started.data!!
        assertEquals("1001", session.zone.number)
        assertEquals("14", session.space!!.number)
        // The session holds a single transaction, tied to the quote that started it.
        assertEquals(quote.id, session.transactions!!.single().quoteId)
        assertTrue(await(sessions.getActiveSessions()).data!!.any { it.id == session.id })
        // A quote buys one session.
        assertEquals(409, await(sessions.startSession(quote, CardMethod(card).paymentData, null, null)).error!!.code)
    }

    @Test
    fun aZoneRateSellsQuarterHoursUpToItsMaximumAndAPlateRateOnlyForAZoneParkedByPlate() {
        // "zone-1" is zone 1 by its string id; its rate allows 240 minutes, sold in 16 steps of 15
        // (16 × 15 = 240), and the 60-minute step costs 2.0.
        val rate = await(rates.getRateForZone("zone-1", null, null, null, null)).data!!
        assertTrue(rate.hasValidRates)
        assertEquals(240L, rate.maxDuration)
        assertEquals((1..16).map { it * 15L }, rate.increments!!.rates.map { it.increment })
        assertEquals(2.0f, rate.increments!!.rates.first { it.increment == 60L }.fee)
        assertEquals(listOf(60L, 120L), rate.shortcuts!!.map { it.duration })
        // The legacy call by numeric zone id, for a space-based zone, yields the same increments.
        assertEquals(rate.increments, await(rates.getLegacyRateForZone(1, Rate.Type.SPACE, 7)).data!!.increments)

        // Asking for a plate-based rate in this space-based zone fails, and the message carries
        // the ZONE_NOT_VEHICLE_BASED error type.
        val byPlate = await(rates.getLegacyRateForZone(1, Rate.Type.VEHICLE, 7))
        assertTrue(byPlate.message!!.contains(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType))
        // An hourly zone sells no more than its maximum.
        assertEquals(400, await(quotes.requestQuote(OffsetDateTime.now(), 255, 1L, null, null)).error!!.code)
    }

    @Test
    fun aZoneSpacesComeAPageAtATimeAndASpaceIsFoundByItsNumber() {
        // Zone 2 has 30 spaces: a page of 20, then 10, then none.
        val list = spaces.getSpaces(2)
        assertEquals((1..20).map { it.toString() }, await(list).data!!.map { it.number })
        // nextPage's data is true when it added a page; the list goes from 20 to 30.
        assertEquals(true, await(spaces.nextPage(2)).data)
        assertEquals(30, list.value!!.data!!.size)
        // With all 30 loaded, nextPage reports false and the list stays at 30.
        assertEquals(false, await(spaces.nextPage(2)).data)
        assertEquals(30, list.value!!.data!!.size)

        // Space ids here follow zone × 1000 + number, as 1014 is space 14 of zone 1; space 12 of
        // zone 2 is 2012.
        assertEquals(2012L, await(spaces.getSpaceByNumber(2, "12")).data!!.id)
        assertEquals(404, await(spaces.getSpaceByNumber(2, "31")).error!!.code)
    }

    @Test
    fun noQuoteForAChargerZoneOrADurationOutOfRangeAndNoSessionWithoutAUsableCard() {
        // Zone 5 is priced by the kWh: it has no parking quote.
        val charger = await(quotes.requestQuote(OffsetDateTime.now(), 60, 5L, null, null))
        // A kWh-priced zone is refused with 400 and the BAD_REQUEST error type; a duration of zero
        // minutes is refused too.
        assertEquals(400, charger.error!!.code)
        assertTrue(charger.message!!.contains(QuoteService.QuoteErrorType.BAD_REQUEST.errorType))
        assertEquals(400, await(quotes.requestQuote(OffsetDateTime.now(), 0, 1L, null, null)).error!!.code)
        val unknown = await(quotes.requestQuote(OffsetDateTime.now(), 60, 99L, null, null))
        // The unknown zone 99 is reported with the NOT_FOUND error type.
        assertTrue(unknown.message!!.contains(QuoteService.QuoteErrorType.NOT_FOUND.errorType))

        // A day at the airport costs its day rate; a second day started costs two.
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 25 * 60, 6L, null, null)).data!!
        // 25 hours starts a second day, so the total is two day rates: 24.0, or 12.0 a day.
        assertEquals(24.0f, quote.total)
        // With no payment data the server refuses the session with 402.
        assertEquals(402, await(sessions.startSession(quote, null, null, null)).error!!.code)
    }

    /**
     * All tests of the class share one backend, started before the first on port 8765 and stopped
     * after the last.
     */
    companion object {
        private lateinit var backend: Backend

        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = Backend.start(8765)
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
        }

    }
}
