package app.viewmodel

import android.app.Application
import android.content.Context
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.logging.PPLoggerRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.ui.activities.SignInFlow.waitFor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule

/** Report a problem (F4): the report goes to the backend's ppLogger.php with the app's log file. */
@RunWith(RobolectricTestRunner::class)
class ReportProblemTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /** The view model with the repositories as the app's Dagger modules provide them. */
    private fun viewModel(app: Application): ParkingViewModel {
        val data = DataModule()
        val network = NetworkModule()
        val http = HttpClientModule()
        val tokens = data.tokenRepository(data.sharedPreferences(app))
        val client = http.authHeadersClient(
            app, network.cache(app), http.globalHeaderInterceptor(app), http.addAuthorizationHeaderInterceptor(tokens),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(app, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(),
            network.rxJava2CallAdapterFactory(), client)
        return ParkingViewModel(
            ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())),
            AppPreferences(app),
            PPLoggerRepository(AppExecutors(), network.ppLoggerService(retrofit)),
            UserRepository(network.userService(retrofit), data.userDao(data.parkingDb(app)), tokens, data.schedulerPool())
        )
    }

    @Test
    fun aReportReachesTheServerWithTheOperatorAndTheLogFile() {
        val app = RuntimeEnvironment.getApplication()
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(backend.app.openAccount("+12015550201"))
        val viewModel = viewModel(app)
        viewModel.viewState.observeForever { }

        viewModel.loadUser()
        waitFor("the user") { viewModel.viewState.value?.user?.data != null }
        viewModel.sendReport("PHONE DETAILS\n{}\n\nISSUE DESCRIPTION\nThe meter took my coins", "App problem report")
        waitFor("the answer") { viewModel.viewState.value?.isSuccess == true }

        val report = backend.support.reports().single()
        assertTrue(report["comment"]!!.endsWith("The meter took my coins"))
        assertEquals("App problem report", report["appname"])
        assertEquals("1", report["whitelabeloperatorid"])
        assertTrue(report["filename"]!!.endsWith(".zip"))
        assertEquals(false, viewModel.viewState.value?.isLoading)
    }

    @Test
    fun anEmptyReportIsRefusedAndTheScreenShowsTheError() {
        val app = RuntimeEnvironment.getApplication()
        val viewModel = viewModel(app)
        viewModel.viewState.observeForever { }

        viewModel.sendReport("", "App problem report")
        waitFor("the error") { viewModel.viewState.value?.isError == true }
        assertEquals(false, viewModel.viewState.value?.isSuccess)
    }
}
