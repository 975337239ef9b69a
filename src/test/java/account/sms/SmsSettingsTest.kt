/*
 * Drives the SMS settings fragment under Robolectric against a local backend started once per
 * class on port 8765. It checks both what the screen shows and what the backend account records
 * after confirming. Each test opens its own account and stores the token in the app's preferences.
 * It then opens the screen directly or through the active-sessions tab, and waits by pumping the
 * main looper until the view model reports its state. Backend accounts persist across tests, so
 * each test reads its own account through its token.
 */
package account.sms

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import activesession.ActiveSessionFragment
import app.display.QuoteSessionViewModel
import io.parking.core.ui.activities.SignInFlow.startSignedIn
import app.binding.SmsPreferencesBinding
import androidx.room.Room
import backend.Backend
import io.parking.core.data.SchedulerPool
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.user.UserRepository
import io.reactivex.schedulers.Schedulers
import wa.HttpClientModule
import wa.NetworkModule
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.widgets.PhoneNumberEditText
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SMS settings screen of a session, as the active-sessions tab opens it, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SmsSettingsTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /**
     * The current test's token. account reads the backend record through it, so signIn must run
     * first.
     */
    private lateinit var token: String

    /** Signs in as the app does (the token in the "parking" preferences); email accounts have no phone. */
    private fun signIn(phone: String?, email: String? = null): String {
        token = backend.app.openAccount(phone)
        email?.let { backend.app.accountsByToken[token]!!.email = it }
        // Same file name and mode as the app's DataModule, so the app's TokenRepository finds this
        // token.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        TokenRepository(prefs).setToken(token)
        return token
    }

    private val account get() = backend.app.accountsByToken[token]!!

    /**
     * Up to 300 rounds, each of 10 ms of looper time and a 10 ms real sleep, then the test fails.
     * The sleep lets backend replies arriving on other threads post their work. At most about 3 s
     * of real sleeping in total.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /**
     * The fragment is looked up by tag on every access, so after the screen closes it is null; the
     * tests use that as the sign of closing. binding then throws.
     */
    private class Screen(val activity: AppCompatActivity, val manager: FragmentManager = activity.supportFragmentManager) {
        val fragment get() = manager.findFragmentByTag("SMS_PREFERENCES_FRAGMENT")
        val binding get() = SmsPreferencesBinding.bind(fragment!!.requireView())
        val phone: PhoneNumberEditText get() = binding.phoneNumberEditText
    }

    /** Opens the screen for the session, as ActiveSessionFragment.showSmsPreferences does, and waits for the settings. */
    private fun open(sessionId: Long): Screen {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SmsSettingsFragment.newInstance(sessionId), "SMS_PREFERENCES_FRAGMENT")
            .commitNow()
        val screen = Screen(activity)
        // The settings load asynchronously, so the screen is ready only once the state is an
        // SmsUiModel.
        idleUntil { screen.fragment!!.let { (it as SmsSettingsFragment).viewModel.getStateEvents().value is SmsUiModel } }
        return screen
    }

    /**
     * Collects every TextView's text in the tree, depth first, so a message shown anywhere in the
     * window can be found.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The sessions tab opens the screen when a payment made from it asks for the SMS prompt; the
     * result is given as the checkout gives it (its screens are not in the build yet).
     */
    @Test
    fun afterAPaymentAPhoneUserTurnsOnRemindersAndTheScreenCloses() {
        signIn("+12025550143")
        val session = backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60)
        val pager = startSignedIn(token)
        idleUntil { pager.supportFragmentManager.fragments.any { it is ActiveSessionFragment } }
        // single() fails the test if the pager holds no session tab or more than one.
        val tab = pager.supportFragmentManager.fragments.filterIsInstance<ActiveSessionFragment>().single()
        // Drives the shared view model as a completed payment would. With showSms set, the tab
        // opens the SMS screen as a child fragment.
        tab.confirmPaymentSharedViewModel.apply {
            setScreen(QuoteSessionViewModel.Screen.ACTIVE_SESSION_SCREEN)
            setStartTime(session)
            showResult(showSms = true)
        }
        // Hence the tab's child fragment manager, not the activity's.
        val screen = Screen(pager, tab.childFragmentManager)
        idleUntil { (screen.fragment as SmsSettingsFragment?)?.viewModel?.getStateEvents()?.value is SmsUiModel }

        // Zone 101 sends receipts but not reminders to users who never chose.
        assertTrue(screen.binding.swReceipts.isChecked)
        assertFalse(screen.binding.swReminders.isChecked)
        // The stored number is shown formatted, and the field is read-only for a phone account.
        assertEquals("(202) 555-0143", screen.phone.text.toString())
        assertFalse(screen.phone.isEnabled)

        // Only reminders is switched. Receipts was already on, so both are saved as "enabled" and
        // the number is unchanged.
        screen.binding.swReminders.isChecked = true
        screen.binding.btnConfirm.performClick()
        idleUntil { screen.fragment == null }

        assertEquals("enabled", account.smsReceipts)
        assertEquals("enabled", account.smsReminders)
        assertEquals("+12025550143", account.phone)
    }

    @Test
    fun theUsersOwnChoicesWinOverTheZoneDefaultsAndAZoneWithoutTextsGivesNoDefaults() {
        signIn("+12025550143")
        // Both choices are made, as off, and both switches show off in zone 303.
        account.smsReceipts = "disabled"
        account.smsReminders = "disabled"
        val screen = open(backend.sessions.park(token, "303", "app", "ABC123", null, -10, 60))
        assertFalse(screen.binding.swReceipts.isChecked)
        assertFalse(screen.binding.swReminders.isChecked)

        // Receipts is chosen on and reminders was never chosen. In zone 202, receipts shows on and
        // reminders off.
        account.smsReceipts = "enabled"
        account.smsReminders = "never_set"
        val other = open(backend.sessions.park(token, "202", "app", "ABC123", null, -10, 60))
        assertTrue(other.binding.swReceipts.isChecked)
        assertFalse(other.binding.swReminders.isChecked)
    }

    @Test
    fun anEmailUserNeedsANumberToTurnTextsOnAndItIsSavedWithTheChoices() {
        signIn(null, "driver@example.com")
        val screen = open(backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60))
        // An email account has no number, so the field is empty and editable, and its country
        // defaults to US.
        assertEquals("", screen.phone.text.toString())
        assertTrue(screen.phone.isEnabled)
        assertEquals("US", screen.phone.iso)

        screen.binding.swReceipts.isChecked = true
        screen.binding.btnConfirm.performClick()
        // Confirming with a switch on but no number shows the prompt and saves nothing. The
        // fragment stays, and receipts is still never_set.
        idleUntil { texts(screen.activity.window.decorView).contains("Enter your phone number to get text messages.") }
        assertNotNull(screen.fragment)
        assertEquals("never_set", account.smsReceipts)

        screen.phone.setText("2025550143")
        screen.binding.btnConfirm.performClick()
        idleUntil { screen.fragment == null }
        assertEquals("2025550143", account.phone)
        // Reminders was never turned on, so it is saved as "disabled" beside receipts "enabled".
        // The number is saved as typed.
        assertEquals("enabled", account.smsReceipts)
        assertEquals("disabled", account.smsReminders)
    }

    /** A number typed but not yet saved is kept when the screen is made again from its saved state, as after a rotation. */
    @Test
    fun aTypedNumberIsKeptWhenTheScreenIsMadeAgain() {
        signIn(null, "driver@example.com")
        val sessionId = backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60)
        val screen = open(sessionId)
        screen.phone.setText("2025550143")

        // saveFragmentInstanceState needs the fragment still added, so it must come before remove.
        val saved = screen.manager.saveFragmentInstanceState(screen.fragment!!)
        screen.manager.beginTransaction().remove(screen.fragment!!).commitNow()
        val again = SmsSettingsFragment.newInstance(sessionId).apply { setInitialSavedState(saved) }
        screen.manager.beginTransaction().add(android.R.id.content, again, "SMS_PREFERENCES_FRAGMENT").commitNow()
        // A screen made from saved state reports RestoredState, not SmsUiModel.
        idleUntil { again.viewModel.getStateEvents().value is RestoredState }
        // Digits only, since the field may show the number formatted.
        assertEquals("2025550143", screen.phone.text.toString().filter(Char::isDigit))
    }

    /** A number that another account holds is refused (409): the screen says so, stops its progress and stays. */
    @Test
    fun aNumberThatAnotherAccountHoldsIsRefusedAndTheScreenSaysSo() {
        // Another account takes the number first, so saving it for this user is refused.
        backend.app.openAccount("2025550144")
        signIn(null, "driver@example.com")
        val screen = open(backend.sessions.park(token, "101", "app", "ABC123", null, -10, 60))

        screen.phone.setText("2025550144")
        screen.binding.swReceipts.isChecked = true
        screen.binding.btnConfirm.performClick()
        idleUntil { texts(screen.activity.window.decorView).contains("Something went wrong. Please try again.") }
        // After the refusal, the progress bar is INVISIBLE, the screen stays open and receipts is
        // still never_set.
        assertEquals(View.INVISIBLE, screen.binding.progressBar.visibility)
        assertNotNull(screen.fragment)
        assertEquals("never_set", account.smsReceipts)
    }

    @Test
    fun theSmsPromptIsOfferedAfterParkingOnlyWhileAChoiceWasNeverMade() {
        signIn("+12025550143")
        // The routing view model runs on a user repository wired by hand, outside the app's Dagger
        // graph.
        val routing = SmsRoutingViewModel(userRepository())
        var event: SmsNavigationEvent? = null
        routing.navigationEvents.observeForever { event = it }
        // A fresh account has both choices never_set, so the prompt is offered.
        routing.setPrefsChecked(true)
        idleUntil { event != null }
        assertTrue(event is YesDisplaySms)

        account.smsReceipts = "enabled"
        account.smsReminders = "disabled"
        // A new routing model is built after both choices are made; it answers DoNotDisplaySms.
        val after = SmsRoutingViewModel(userRepository())
        var next: SmsNavigationEvent? = null
        after.navigationEvents.observeForever { next = it }
        after.setPrefsChecked(true)
        idleUntil { next != null }
        assertTrue(next is DoNotDisplaySms)
    }

    /** The user repository on the app's network and data modules. */
    private fun userRepository(): UserRepository {
        // Builds the same chain as the app's modules: the token-carrying client, then Retrofit,
        // then the user service.
        val context: Context = RuntimeEnvironment.getApplication()
        val network = NetworkModule()
        val http = HttpClientModule()
        val tokens = TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE))
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(tokens), http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        // An in-memory database with main-thread queries allowed, and a trampoline io scheduler.
        // Repository work therefore runs on the calling thread, with no worker pool.
        val db = Room.inMemoryDatabaseBuilder(context, ParkingDb::class.java).allowMainThreadQueries().build()
        return UserRepository(network.userService(retrofit), db.userDao(), tokens, SchedulerPool(io = Schedulers.trampoline()))
    }
}
