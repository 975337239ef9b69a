/*
 * Drives ActiveSessionViewModel and SessionRepository through the app's own network, data and
 * config modules, against a local Backend. The Backend is started once per class on port 8765 and
 * shared by every test. Each test creates accounts and sessions directly on the backend and stores
 * the account's token where TokenRepository reads it. It then builds a fresh view model or
 * repository and calls load, reload, refresh or a repository method. Session network calls run on
 * a trampoline scheduler, so only what is posted to the main looper waits for idle before the test
 * reads the LiveData values.
 */
package activesession

import android.content.Context
import android.os.Looper
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import component.SessionsBindings
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule

/** The active-sessions tab's state, loaded from the backend stand-in for the signed-in account. */
@RunWith(RobolectricTestRunner::class)
class ActiveSessionTabTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() {
            // One backend serves the whole class, so each test opens an account under its own
            // phone number to keep its sessions apart from the other tests'.
            backend = Backend.start(8765)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Signs in as the app does: the session token kept in the "parking" preferences. */
    private fun signIn(phone: String): String {
        val token = backend.app.openAccount(phone)
        // The token goes into the same "parking" preferences file that the retrofit client's
        // authorization interceptor is given a TokenRepository over, which is how later requests
        // carry it.
        TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(token)
        return token
    }

    /** The app's Retrofit on its network modules. */
    private fun retrofit(): retrofit2.Retrofit {
        val network = NetworkModule()
        val http = HttpClientModule()
        val tokens = TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE))
        // Built from the same interceptors and cache the app uses, so requests reach the backend
        // with the headers and token the app would send.
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(tokens), http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        return network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
    }

    /** The repository on the app's network modules (network calls run in place). */
    private fun sessionRepository(): SessionRepository =
        SessionRepository(SessionsBindings.sessionService(retrofit()), SchedulerPool(io = Schedulers.trampoline()))

    /**
     * Wires the view model as the app would. Each service gets a Retrofit built anew, all reading
     * the one stored token, and users also go through a dao on DataModule's database.
     */
    private fun viewModel(): ActiveSessionViewModel {
        val config = ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance()))
        val network = NetworkModule()
        val data = DataModule()
        val tokens = TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE))
        val users = UserRepository(network.userService(retrofit()), data.userDao(data.parkingDb(context)), tokens, SchedulerPool())
        val zones = ZoneRepository(component.FindParkingBindings.zoneService(retrofit()))
        val viewModel = ActiveSessionViewModel(sessionRepository(), config, users, WalletRepository(network.walletService(retrofit())), zones)
        // Keeps the state LiveData active, so values it derives from other LiveData are computed
        // while the test reads state.value.
        viewModel.state.observeForever { }
        return viewModel
    }

    /**
     * Runs every task queued on Robolectric's paused main looper, where repository results are
     * posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theTabListsTheSignedInUsersSessionsApartByKind() {
        val token = signIn("+15550100")
        val other = backend.app.openAccount("+15550199")
        // Each park call takes a start offset and a duration in minutes. This one started 30
        // minutes ago for 90, so it runs 60 more. The zone 202 one started 180 minutes ago for 60
        // and is over. The gated one has no duration.
        val parked = backend.sessions.park(token, "101", "app", "ABC123", null, -30, 90)
        val ended = backend.sessions.park(token, "202", "app", null, "17", -180, 60)
        val gated = backend.sessions.park(token, "303", "qrgated", "ABC123", null, -20, null)
        // Another account's session in the same zone must not show up in this account's state.
        backend.sessions.park(other, "101", "app", "ZZZ999", null, -5, 60)

        val viewModel = viewModel()
        viewModel.load()
        idle()

        val state = viewModel.state.value!!
        assertEquals(false, state.isLoading)
        // Running and ended app sessions both land in sessions, while the qrgated one goes only to
        // gatedSessions.
        assertEquals(listOf(parked, ended), state.sessions.map { it.id })
        assertEquals(listOf(gated), state.gatedSessions.map { it.id })
        assertTrue(state.evSessions.isEmpty())
        // The ended session is the one to park again; its total is 60 minutes at zone 202's $4.00 an hour.
        assertEquals(listOf(ended), state.upcomingSessions.map { it.id })
        assertEquals(4.0f, state.upcomingSessions[0].total)
        val session = state.sessions[0]
        assertEquals("101", session.zone.number)
        assertEquals("America/New_York", session.zone.timeZone)
        assertEquals("ABC123", session.vehicle!!.licensePlateNumber)
        assertEquals("17", state.upcomingSessions[0].space!!.number)
        // The 90 minutes passed to park come back as the gap between startTime and endTime.
        assertEquals(90L, org.threeten.bp.Duration.between(session.startTime, session.endTime).toMinutes())
        assertNull(state.gatedSessions[0].endTime)
    }

    @Test
    fun withNoSessionsTheStateIsEmptyAndNotLoading() {
        signIn("+15550101")
        val viewModel = viewModel()
        viewModel.load()
        idle()

        val state = viewModel.state.value!!
        assertEquals(false, state.isLoading)
        assertTrue(state.sessions.isEmpty() && state.gatedSessions.isEmpty() && state.evSessions.isEmpty())
    }

    @Test
    fun signedOutTheSessionsAreUnavailable() {
        // With no token, the view model reports a warning instead of an empty list.
        TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(null)
        val viewModel = viewModel()
        viewModel.load()
        idle()

        assertEquals(ActiveSessionViewModel.ViewState.WarningType.SESSIONS_UNAVAILABLE, viewModel.state.value!!.warning)
    }

    @Test
    fun aSessionSavedForQuickParkIsListedAndCanBeDeleted() {
        val token = signIn("+15550102")
        val id = backend.sessions.park(token, "101", "app", "QP1", null, -120, 60)
        val repository = sessionRepository()

        // The saved entry points back at the parked session through that session's id, passed as a
        // string.
        val saved = repository.saveQuickPark(SessionService.QuickParkSessionBody(60, "1", "null", "1", id.toString()))
        saved.observeForever { }
        idle()
        assertEquals(Status.SUCCESS, saved.value!!.status)

        val viewModel = viewModel()
        viewModel.load()
        idle()
        // load lists the saved quick-park entries by the session id they were saved from.
        assertEquals(listOf(id.toString()), viewModel.state.value!!.savedSessions.map { it.sessionId })

        // Deleting uses the saved entry's own id, not the session's; reload then fetches the list
        // again.
        val deleted = repository.deleteQuickPark(saved.value!!.data!!.id!!)
        deleted.observeForever { }
        idle()
        viewModel.reload()
        idle()
        assertTrue(viewModel.state.value!!.savedSessions.isEmpty())
    }

    @Test
    fun aStoppedSessionEndsAndIsOfferedToParkAgainOnRefresh() {
        val token = signIn("+15550103")
        val id = backend.sessions.park(token, "101", "app", "STOP1", null, -30, 120)
        val viewModel = viewModel()
        viewModel.load()
        idle()
        assertTrue(viewModel.state.value!!.upcomingSessions.isEmpty())

        val stopped = sessionRepository().stop(id)
        stopped.observeForever { }
        idle()
        // 30 minutes parked at $2.50 an hour, not the 120 bought.
        assertEquals(1.25f, stopped.value!!.data!!.session!!.total)

        // refresh fetches again, and the stopped session now counts as ended.
        viewModel.refresh()
        idle()
        assertEquals(listOf(id), viewModel.state.value!!.upcomingSessions.map { it.id })
        val again = sessionRepository().stop(id)
        again.observeForever { }
        idle()
        // A second stop of the same session is refused with HTTP 409.
        assertEquals(409, again.value!!.error!!.code)
    }

    @Test
    fun theSessionExpiringFirstSkipsLongSessionPacksAndIsNoneWhenOnlyPacksRun() {
        val token = signIn("+15550104")
        // 30 days is 43,200 minutes, far beyond the 1440-minute limit passed below. This session
        // is therefore skipped as a pack, and the result is null.
        backend.sessions.park(token, "101", "app", "PACK1", null, -60, 30L * 24 * 60)
        val repository = sessionRepository()

        val onlyPack = repository.getSessionExpiringFirst(true, 1440L)
        onlyPack.observeForever { }
        idle()
        assertNull(onlyPack.value)

        // LATER started 10 minutes ago for 100, so it ends in 90. SOON started 100 ago for 120, so
        // it ends in 20. OPEN has no end at all. That makes SOON the first to expire.
        backend.sessions.park(token, "202", "app", "LATER", null, -10, 100)
        val first = backend.sessions.park(token, "303", "app", "SOON", null, -100, 120)
        backend.sessions.park(token, "303", "qrgated", "OPEN", null, -5, null)
        val expiring = repository.getSessionExpiringFirst(true, 1440L)
        expiring.observeForever { }
        idle()
        assertEquals(first, expiring.value!!.id)
    }
}
