/*
 * Tests RateViewModel against a local backend on port 8765, built from the app's own network
 * modules and repositories. Each test signs in and parks a session on the backend. It then opens
 * that session in a fresh view model as the screen does: session id first, then the legacy rate,
 * which is handed back through setRate. After that it sets durations or shortcuts and awaits
 * quotes or rates. LiveData results are awaited by observing them and advancing the paused main
 * looper until they leave LOADING.
 */
package app.rate.viewmodel

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import component.SessionsBindings
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.rate.RateService
import io.parking.core.data.session.SessionRepository
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import wa.HttpClientModule
import wa.NetworkModule

/** Adding time to a session: the add-time screen's view model on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AddTimeRateTest {
    /**
     * A single backend serves all tests in the class, and every test signs in with the same phone
     * number.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    /**
     * openAccount's token is kept for parking and written to the parking preferences, which the
     * authorization interceptor in retrofit() reads through its own TokenRepository.
     */
    private fun signIn() {
        token = backend.app.openAccount("+12025550143")
        TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(token)
    }

    /** The app's Retrofit, as its network modules build it for the signed-in user. */
    private fun retrofit(): Retrofit {
        // Each call builds a new client and Retrofit. The client is made from a cache, a global
        // header interceptor, an authorization header interceptor over the stored token and an
        // authorization check; Retrofit adds Gson, LiveData and RxJava2 adapters.
        val network = NetworkModule()
        val http = HttpClientModule()
        val tokens = TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE))
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(tokens), http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        return network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
    }

    /**
     * The io scheduler is trampoline, so the repository's Rx work runs on the calling thread. That
     * lets settled see the stop's result without any other thread being involved.
     */
    private fun sessionRepository() = SessionRepository(SessionsBindings.sessionService(retrofit()), SchedulerPool(io = Schedulers.trampoline()))

    /** The view model, as AddTimeBindings makes it. */
    private fun viewModel(): RateViewModel = RateViewModel(
        RateRepository(retrofit().create(RateService::class.java)),
        QuoteRepository(retrofit().create(QuoteService::class.java)),
        sessionRepository(),
        ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())),
        AppPreferences(context)
    )

    /**
     * Runs the tasks on the paused main looper that fall due within the next 10 ms, which delivers
     * LiveData values posted to the main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)

    /** Observes until the resource leaves LOADING. */
    private fun <T> settled(data: LiveData<Resource<T>>): Resource<T> {
        // The observer is never removed, so the LiveData stays active and keeps updating last for
        // the rest of the test.
        var last: Resource<T>? = null
        data.observeForever { last = it }
        // At most 300 rounds, each idling the looper and then sleeping 10 ms of real time, so a
        // resource that stays LOADING fails after roughly three seconds.
        repeat(300) {
            idle()
            // Because repeat is inline, this return leaves settled itself. While nothing has been
            // emitted, last is null and polling continues.
            last?.takeIf { it.status != Status.LOADING }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("still loading")
    }

    /** Opens the session as the screen does, and loads its legacy rate into the view model. */
    private fun opened(viewModel: RateViewModel, sessionId: Long): Resource<io.parking.core.data.rate.Rate> {
        // The session id is set before the session LiveData is observed. The empty observer keeps
        // it active so that the session loads.
        viewModel.setQuoteTime(sessionId)
        viewModel.session.observeForever { }
        val rate = settled(viewModel.loadLegacyRate(sessionId))
        // The loaded rate is handed back to the view model before any duration or shortcut is
        // applied, in the order the screen uses.
        viewModel.setRate(rate)
        idle()
        return rate
    }

    /**
     * A 60-minute extension in zone 101 is quoted at 2.50, running from the session's end to one
     * hour later.
     */
    @Test
    fun anHourMoreIsQuotedFromTheSessionsEndAtTheZonesHourlyRate() {
        signIn()
        val sessionId = backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60)
        val viewModel = viewModel()
        opened(viewModel, sessionId)
        // The end is read after opening, once the session has loaded, so the quote's start and end
        // can be compared with it.
        val end = viewModel.session.value!!.endTime!!

        viewModel.setDuration(60)
        idle()
        val quote = settled(viewModel.loadQuote())

        assertEquals(Status.SUCCESS, quote.status)
        assertEquals(sessionId, quote.data!!.sessionId)
        assertEquals(2.50f, quote.data!!.total, 0.001f)
        // Times are compared as Instants, so the same moment written with different offsets still
        // matches.
        assertEquals(end.toInstant(), quote.data!!.startTime.toInstant())
        assertEquals(end.plusMinutes(60).toInstant(), quote.data!!.endTime.toInstant())
        assertFalse(quote.data!!.isWalletOnly())
    }

    /**
     * Zone 303's rate starts at the session's end and steps by 15, 30, 45 and 60 minutes, the
     * first step costing 0.75. Its 120-minute shortcut sets the duration to 120 and the fee to
     * 6.00.
     */
    @Test
    fun theRateStepsByQuarterHoursFromTheSessionsEndAndAShortcutSetsDurationAndFee() {
        signIn()
        val sessionId = backend.sessions.park(token, "303", "app", "ABC123", null, -10, 60)
        val viewModel = viewModel()
        val rate = opened(viewModel, sessionId).data!!

        assertTrue(rate.isOpen)
        assertEquals(viewModel.session.value!!.endTime!!.toInstant(), rate.createdAt.toInstant())
        assertEquals(listOf(15L, 30L, 45L, 60L), rate.increments!!.rates.take(4).map { it.increment })
        assertEquals(0.75f, rate.increments!!.rates[0].fee, 0.001f)
        assertEquals("America/New_York", rate.timezone)

        viewModel.applyShortcut(rate.shortcuts!!.first { it.duration == 120L })
        idle()
        assertEquals(120L, viewModel.duration.value)
        assertEquals(6.00f, viewModel.parkingFee.value!!, 0.001f)
        // loadRate must return the same increments as the legacy rate that was opened.
        assertEquals(settled(viewModel.loadRate(sessionId)).data!!.increments, rate.increments)
    }

    /**
     * Zone 202 gives a closed rate with no increments. In zone 101, no quote LiveData value exists
     * until a duration is set, and a quote for a session stopped in the meantime comes back as an
     * error.
     */
    @Test
    fun aZoneWithoutExtensionsOrAnEndedSessionGetsNoTimeAndNoQuoteGoesOutWithoutADuration() {
        signIn()
        val noExtensions = backend.sessions.park(token, "202", "app", "ABC123", null, -10, 60)
        val closed = opened(viewModel(), noExtensions).data!!
        assertFalse(closed.isOpen)
        assertNull(closed.increments)

        val sessionId = backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60)
        val viewModel = viewModel()
        opened(viewModel, sessionId)
        // No duration picked yet: nothing is asked.
        assertNull(viewModel.loadQuote().value)

        // The session ends before the time is bought: the quote is refused with the error the screen shows.
        settled(sessionRepository().stop(sessionId))
        viewModel.setDuration(30)
        idle()
        val refused = settled(viewModel.loadQuote())
        assertEquals(Status.ERROR, refused.status)
        // The ERROR resource's message is the errorType string of INVALID_SESSION.
        assertEquals(QuoteService.QuoteErrorType.INVALID_SESSION.errorType, refused.message)
    }
}
