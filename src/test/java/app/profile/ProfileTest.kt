/*
 * Tests the profile flows in Robolectric against a local backend on port 8765: onboarding set-up,
 * editing, account deletion and sign-out. Each test opens a backend account and writes its token
 * into the parking shared preferences. It then launches an activity and drives its fields,
 * buttons, menu items and dialogs. The backend's own view of the user is read with a raw GET
 * users/me, so assertions cover both the screen and the server. Every activity the test launches
 * is recorded and taken down after the test.
 */
package app.profile

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import backend.Backend
import com.google.android.material.textfield.TextInputLayout
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.nextStarted
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.activities.onboarding.setupprofile.SetUpProfileActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The profile: its set-up in onboarding, and editing it, deleting the account, signing out. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * One backend serves all tests in the class. Each test signs in with its own phone number, so
     * their accounts do not overlap.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /**
     * Holds every activity started through launch, so that destroyActivities can pause, stop and
     * destroy each one after the test. Activities that the app starts on its own are not in this
     * list.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    @After
    fun destroyActivities() {
        launched.forEach { it.pause().stop().destroy() }
    }

    /**
     * The tests store and read the token through this repository, in the parking preferences file.
     * The delete and sign-out tests expect getToken to return null afterwards.
     */
    private val tokens = TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE))

    /**
     * Creates the account on the backend, stores its token locally and returns it for the server
     * checks.
     */
    private fun signIn(phone: String): String = backend.app.openAccount(phone).also { tokens.setToken(it) }

    /** The signed-in account as the backend answers GET users/me for [token]: its status and body. */
    private fun serverUser(token: String): Pair<Int, String> {
        // The request goes straight to the backend rather than through the app's network code.
        val connection = URL("http://127.0.0.1:8765/users/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        val status = connection.responseCode
        // HttpURLConnection throws when inputStream is read for a status of 400 or more, so
        // errorStream is read instead. A 401 therefore comes back as a status rather than an
        // exception.
        val body = (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return status to body
    }

    /**
     * setup() runs create, start and resume. The controller is recorded before the activity is
     * returned, so it is destroyed even if the test fails later.
     */
    private fun <T : android.app.Activity> launch(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { launched.add(it) }.get()

    /**
     * The account screen is reached by putting ACCOUNT_CONTROLLER in the CONTROLLER_KEY extra.
     */
    private fun openProfile(): ControllerActivity = launch(
        ControllerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerKey.ACCOUNT_CONTROLLER)
    )

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun type(activity: android.app.Activity, id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)

    private fun save(activity: android.app.Activity) = activity.findViewById<LoadingButton>(R.id.vButtonSubmit)!!.button!!.performClick()

    /**
     * Fails the test if no dialog has been shown or it is not an AlertDialog, so callers first
     * wait for a dialog that is showing.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * An empty save shows the name and email errors. A filled save finishes the screen, starts
     * PagerActivity and stores the values on the backend.
     */
    @Test
    fun setUpProfileRequiresTheFieldsThenSavesThemAndOpensHome() {
        val token = signIn("+12015550101")
        val activity = launch(SetUpProfileActivity::class.java, null)
        waitFor("the set-up header") { text(activity, R.id.txt_welcome) == "Complete your account" }
        // The phone field's hint carries the signed-in number, so waiting for it means the user
        // has loaded into the form.
        waitFor("the user") { activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.hint == "+12015550101" }

        save(activity)
        assertEquals("Enter your first name", activity.findViewById<TextInputLayout>(R.id.first_name)!!.error)
        assertEquals("Enter your email address", activity.findViewById<TextInputLayout>(R.id.email)!!.error)

        // Clicks within half a second of the last one are dropped.
        Thread.sleep(600)
        type(activity, R.id.v_onboarding_first_name, "Ana")
        type(activity, R.id.v_onboarding_last_name, "Lopez")
        // The email is typed into v_payment_card_name, and the test later expects it in the
        // backend's email field.
        type(activity, R.id.v_payment_card_name, "ana@example.com")
        save(activity)
        // On success the screen finishes itself, and nextStarted then reports which activity it
        // started.
        waitFor("home") { activity.isFinishing }
        assertEquals(io.parking.core.ui.scenes.pager.PagerActivity::class.java.name, nextStarted(activity))
        val (status, body) = serverUser(token)
        assertEquals(200, status)
        // The body is matched by substring, so these checks rely on the backend writing each key
        // and value with no space between them.
        assertEquals(true, body.contains("\"firstName\":\"Ana\"") && body.contains("\"email\":\"ana@example.com\""))
    }

    /**
     * On the profile screen the title is Your profile and the phone field is disabled. Saving a
     * name and email shows a toast.
     */
    @Test
    fun profileShowsThePhoneUserAndSavesNameAndEmail() {
        val token = signIn("+12015550102")
        val activity = openProfile()
        waitFor("the user") { activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.hint == "+12015550102" }
        assertEquals("Your profile", text(activity, R.id.txt_welcome))
        // A phone user's number is the sign-in: the field is locked.
        assertFalse(activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.isEnabled)

        type(activity, R.id.v_onboarding_first_name, "Bo")
        type(activity, R.id.v_onboarding_last_name, "Chen")
        type(activity, R.id.v_payment_card_name, "bo@example.com")
        save(activity)
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "Profile updated" }
        val body = serverUser(token).second
        // The phone number is still stored even though the form never typed it.
        assertEquals(true, body.contains("\"lastName\":\"Chen\"") && body.contains("\"phone\":\"+12015550102\""))
    }

    /**
     * Only a first name and a malformed email are typed. The refusal is a toast, and the backend's
     * user has no firstName afterwards, so the name was not stored.
     */
    @Test
    fun anInvalidEmailIsRefusedBeforeSaving() {
        val token = signIn("+12015550103")
        val activity = openProfile()
        waitFor("the user") { activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.hint == "+12015550103" }
        type(activity, R.id.v_onboarding_first_name, "Cy")
        type(activity, R.id.v_payment_card_name, "cy-at-example")
        save(activity)
        waitFor("the email error") { ShadowToast.getTextOfLatestToast() == "That email address isn't valid" }
        assertFalse(serverUser(token).second.contains("firstName"))
    }

    /**
     * Confirming with the positive button ends the account. The screen finishes into
     * OnBoardingActivity, the local token is cleared, and the old token now gets 401 from the
     * backend.
     */
    @Test
    fun deletingTheAccountEndsItOnTheServerAndSignsOut() {
        val token = signIn("+12015550104")
        val activity = openProfile()
        waitFor("the user") { activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.hint == "+12015550104" }
        activity.findViewById<android.widget.Button>(R.id.remove_account_button)!!.performClick()
        waitFor("the delete dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("sign-in") { activity.isFinishing }
        assertEquals(OnBoardingActivity::class.java.name, nextStarted(activity))
        assertNull(tokens.getToken())
        assertEquals(401, serverUser(token).first)
    }

    @Test
    fun signOutAsksFirstThenDropsTheSessionOnly() {
        val token = signIn("+12015550105")
        val activity = openProfile()
        waitFor("the user") { activity.findViewById<EditText>(R.id.v_onboarding_user_phone)!!.hint == "+12015550105" }
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.menu_logout, 0)
        waitFor("the sign-out dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The negative button cancels the dialog: the stored token is unchanged and the screen
        // stays open, so the menu item can be triggered again.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(token, tokens.getToken())

        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.menu_logout, 0)
        waitFor("the sign-out dialog again") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The second dialog is a new one, so latestDialog returns it rather than the dismissed
        // one.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("sign-in") { activity.isFinishing }
        assertEquals(OnBoardingActivity::class.java.name, nextStarted(activity))
        assertNull(tokens.getToken())
        // Signing out keeps the account.
        assertEquals(200, serverUser(token).first)
    }
}
