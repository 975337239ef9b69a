/*
 * Exercises the report-a-problem path two ways: through the screens, and directly on
 * ParkingViewModel. A backend on port 8765 is started once for the class. The UI test signs in and
 * switches the pager to the account tab. It taps list rows found by caption in each RecyclerView,
 * then types and submits through the Compose semantics tree and polls the server's stored reports.
 * The second test builds the view model with viewModel() and sends an empty report.
 */
package app.viewmodel

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import io.parking.core.R
import io.parking.core.ui.activities.SignInFlow.startSignedIn
import io.parking.core.ui.activities.controller.ControllerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.AppExecutors
import io.parking.core.data.SchedulerPool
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

/**
 * Report a problem, from the account tab's support menu: the report typed on its screen goes
 * to the backend's ppLogger.php with the app's log file.
 */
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
        // One token repository feeds both the authorization interceptor and the user repository,
        // and one Retrofit instance serves both the logger and user services.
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

    /** The row of the list captioned [caption], tapped (each row is laid out as it is scrolled to). */
    private fun tapRow(activity: Activity, listId: Int, caption: String) {
        waitFor("the row $caption") {
            // The check returns false while the list is missing or no row matches, so waitFor can
            // look again after the screen updates.
            val list = activity.findViewById<RecyclerView>(listId) ?: return@waitFor false
            (0 until (list.adapter?.itemCount ?: 0)).any { position ->
                list.scrollToPosition(position)
                // Robolectric runs no layout pass by itself; measuring and laying out at 1000 by
                // 1000 binds a view holder for the scrolled-to position, without which
                // findViewHolderForAdapterPosition gives null.
                list.measure(0, 0)
                list.layout(0, 0, 1000, 1000)
                val row = list.findViewHolderForAdapterPosition(position)?.itemView
                (row?.findViewById<TextView>(R.id.caption_text)?.text == caption).also { if (it) row!!.performClick() }
            }
        }
    }

    /** The semantics nodes of the screen's compose content. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Depth-first search of the view tree for the first view that is a Compose test root; it
        // is null when the screen has none, which the !! below turns into a failure.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Merged semantics put a button's text and its click action on one node, which the Submit
        // lookup relies on.
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    @Test
    fun aReportTypedOnTheScreenReachesTheServerWithTheOperatorAndTheLogFile() {
        // Account tab, Support, Report a problem.
        val pager = startSignedIn(backend.app.openAccount("+12015550201"))
        pager.findViewById<ViewPager2>(R.id.view_pager)!!.currentItem = 2
        tapRow(pager, R.id.recycler_view, "Support")
        // The Support tap only records an intent; Robolectric builds the started
        // ControllerActivity from it.
        val support = Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()
        tapRow(support, R.id.recycler_view, "Report a problem")

        waitFor("the report form") { nodes(support).any { SemanticsActions.SetText in it.config } }
        // Looked up anew on each call, since the semantics tree is rebuilt as the form recomposes.
        fun field() = nodes(support).first { SemanticsActions.SetText in it.config }
        field().config[SemanticsActions.SetText].action!!(AnnotatedString("The meter took my coins"))
        // Waits until the field's state holds the typed text before Submit is pressed.
        waitFor("the text") { field().config[SemanticsProperties.EditableText].text == "The meter took my coins" }
        // Text holds a list of strings per node; joinToString makes one string of them, and nodes
        // without text give null and are passed over.
        nodes(support).first { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() == "Submit" }
            .config[SemanticsActions.OnClick].action!!()
        waitFor("the report on the server") { backend.support.reports().isNotEmpty() }

        // single() fails if more than one report arrived.
        val report = backend.support.reports().single()
        // Only the end of the comment is checked: the typed text after an ISSUE DESCRIPTION
        // heading.
        assertTrue(report["comment"]!!.endsWith("ISSUE DESCRIPTION\nThe meter took my coins"))
        assertEquals("App problem report", report["appname"])
        assertEquals("1", report["whitelabeloperatorid"])
        assertTrue(report["filename"]!!.endsWith(".zip"))
    }

    @Test
    fun anEmptyReportIsRefusedAndTheScreenShowsTheError() {
        val app = RuntimeEnvironment.getApplication()
        val viewModel = viewModel(app)
        // Keeps viewState observed, as the screen would, for the whole test.
        viewModel.viewState.observeForever { }

        viewModel.sendReport("", "App problem report")
        waitFor("the error") { viewModel.viewState.value?.isError == true }
        // Compared with false rather than checked for not-true, so a missing view state also
        // fails.
        assertEquals(false, viewModel.viewState.value?.isSuccess)
    }
}
