/*
 * Drives the payment-methods screens through Robolectric against a local backend on port 8765, and
 * checks both what the screens show and what the backend stores. Each test signs in with its own
 * phone number. It seeds cards, a PayPal link or an open session through backend calls, then opens
 * the list activity. It reaches the other screens by tapping rows, tapping the list bar at fixed
 * coordinates, or triggering toolbar menu items. Screens load asynchronously, so every check that
 * follows an action polls with waitFor. Results are then read back over the backend's REST routes.
 */
package app.payments.view

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.account.paypal.EditPaypalFragment
import backend.Backend
import com.google.gson.Gson
import com.google.android.material.textfield.TextInputLayout
import io.parking.core.R
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.User
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.scenes.payments.card.CardEditController
import io.parking.core.ui.widgets.LoadingButton
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.addCard
import testing.call
import testing.layOut
import testing.paymentMethodsFromAccountTab
import testing.router
import testing.signIn

/** Payment methods: the card list from the account tab, adding, editing and deleting a card, PayPal. */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {

    /**
     * One backend serves every test in the class. It starts before the first test and stops after
     * the last, so tests share its data and are kept apart only by the phone numbers they sign in
     * with.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /**
     * Reads the cards as the backend holds them. The second part of the pair that call returns is
     * parsed as a JSON array of Card.
     */
    private fun serverCards(token: String): List<Card> = Gson().fromJson(call(token, "GET", "cards").second, Array<Card>::class.java).toList()

    /**
     * A null paypalId means no PayPal account is linked on the backend. The PayPal tests assert on
     * exactly that after unlinking.
     */
    private fun serverPaypalId(token: String): Long? = Gson().fromJson(call(token, "GET", "users/me").second, User::class.java).paypalId

    /**
     * Opens the payment list directly, without going through the account tab, by putting
     * PAYMENT_CONTROLLER in the CONTROLLER_KEY extra. setup() takes the activity through create,
     * start and resume before get returns it.
     */
    private fun openList(): ControllerActivity = Robolectric.buildActivity(
        ControllerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.PAYMENT_CONTROLLER)
    ).setup().get()

    /** The texts the list's rows show. */
    private fun rows(activity: Activity): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        // The recycler creates child views for its current items during layout. The window is
        // therefore laid out before every read.
        layOut(activity.window.decorView)
        // The texts come back in row order with the header first, which is why tests can compare
        // whole lists such as Cards, Visa - 4242.
        return visibleTexts(recycler)
    }

    /**
     * Clicks the first row child whose texts include text as an exact entry. first throws when no
     * row matches, so callers wait until the row is shown before calling this.
     */
    private fun tapRow(activity: Activity, text: String) {
        val recycler = activity.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        layOut(activity.window.decorView)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { text in visibleTexts(it) }.performClick()
    }

    /** A tap on the top bar's add button (the compose action at its right end). */
    private fun tapAdd(activity: Activity) {
        val bar = activity.findViewById<View>(R.id.coordinator_list_binding2_compose_view)!!
        layOut(activity.window.decorView)
        // Down and up share the downTime t, and the up comes 50 ms later, so the bar receives them
        // as one tap at x 1052, y 32 in its own coordinates.
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1052f, 32f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1052f, 32f, 0))
    }

    /**
     * All four fields are written on every call, so each fill replaces all earlier input. The zip
     * defaults to 90210, and field_text1 always gets 123.
     */
    private fun fill(activity: Activity, number: String, expiry: String, zip: String = "90210") {
        activity.findViewById<EditText>(R.id.cvv_text)!!.setText(number)
        activity.findViewById<EditText>(R.id.expiration_text)!!.setText(expiry)
        activity.findViewById<EditText>(R.id.field_text1)!!.setText("123")
        activity.findViewById<EditText>(R.id.ziptext_text)!!.setText(zip)
    }

    /**
     * Clicks the plain button inside the LoadingButton. Either !! fails the test at once if the
     * form or its button is missing.
     */
    private fun save(activity: Activity) = activity.findViewById<LoadingButton>(R.id.card_form_loading_button)!!.button!!.performClick()

    /**
     * Returns the layout's error as a String, or null when no error is shown, so
     * assertEquals(null, ...) checks that a field passed.
     */
    private fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id)!!.error?.toString()

    @Test
    fun thePaymentItemOfTheAccountTabListsTheSignedInUsersCards() {
        val token = signIn(backend, "+15550140")
        addCard(token, "4242 4242 4242 4242", "90210")
        addCard(token, "5555555555554444", "10001")

        val list = paymentMethodsFromAccountTab()
        // The wait ends as soon as the Visa row appears. The next line then requires the exact
        // full list, Mastercard included.
        waitFor("the cards") { rows(list).contains("Visa - 4242") }
        assertEquals(listOf("Cards", "Visa - 4242", "Mastercard - 4444"), rows(list))
    }

    /**
     * One account goes through a card's whole life: the screen's checks, a backend refusal, a
     * save, an expiry edit, and a delete after which the second card becomes the default.
     */
    @Test
    fun aCardIsCheckedBeforeItIsAddedThenListedEditedAndDeletedWithTheNextBecomingDefault() {
        val token = signIn(backend, "+15550141")
        val list = openList()
        val router = router(list)
        // The add tap is a raw touch on the list's bar, so it is sent only once the list
        // controller is on top of the router.
        waitFor("the empty list") { onTop(router, CardListController::class.java) }
        tapAdd(list)
        waitFor("the card screen") { onTop(router, CardEditController::class.java) }

        fill(list, "4242", "12/30")
        save(list)
        // A four-digit number is refused by the screen itself, shown as a field error on the card
        // layout.
        assertEquals("Enter a valid card number", error(list, R.id.credit_card_layout))

        fill(list, "4242424242424242", "01/20")
        save(list)
        // With a full number and an expiry of 01/20, the number error clears and only the expiry
        // error remains. Each save reflects the checks of the current input, not earlier ones.
        assertEquals(null, error(list, R.id.credit_card_layout))
        assertEquals("The expiry date has passed", error(list, R.id.expiration_text_layout))

        // Ten digits or more pass the screen; the backend's number check refuses this one.
        fill(list, "4242424242424241", "12/30")
        save(list)
        // This refusal comes from the backend, so it arrives later as a toast rather than as a
        // field error, and it has to be waited for.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The card could not be saved. Check its details." }

        fill(list, "4242424242424242", "12/30")
        save(list)
        waitFor("the list") { onTop(router, CardListController::class.java) && rows(list).contains("Visa - 4242") }
        // The second card is added on the backend after the list already shows the Visa. The wait
        // for both cards further down covers the list picking it up.
        addCard(token, "5555555555554444", "10001")

        // Its expiry is edited.
        tapRow(list, "Visa - 4242")
        // Waiting for the field to read 12/30 ensures the stored card has filled the form before
        // 11/31 is typed over it.
        waitFor("the card") { onTop(router, CardEditController::class.java) && list.findViewById<EditText>(R.id.expiration_text)!!.text.toString() == "12/30" }
        list.findViewById<EditText>(R.id.expiration_text)!!.setText("11/31")
        save(list)
        waitFor("the list") { onTop(router, CardListController::class.java) }
        // The edit is checked on the backend: the typed 11/31 must be stored as month 11 and year
        // 2031.
        assertEquals(11 to 2031, serverCards(token).first { it.tail == "4242" }.let { it.month to it.year })

        // It is deleted from its screen's menu, and the Mastercard becomes the default.
        try { waitFor("both cards") { rows(list).contains("Mastercard - 4444") } } catch (e: AssertionError) { throw AssertionError("rows " + rows(list) + " server " + serverCards(token).map { it.tail }, e) }
        tapRow(list, "Visa - 4242")
        waitFor("the card") { onTop(router, CardEditController::class.java) }
        // The delete is triggered through the toolbar's menu item directly, the same action a menu
        // tap performs.
        list.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.card_edit_delete, 0)
        waitFor("the list without it") { onTop(router, CardListController::class.java) && !rows(list).contains("Visa - 4242") }
        assertEquals(listOf("Cards", "Mastercard - 4444"), rows(list))
        // Only the 4444 card remains on the backend, and it is now marked default.
        assertEquals(listOf("4444" to true), serverCards(token).map { it.tail to it.isDefault })
    }

    /**
     * With an open session seeded on the backend, deleting the only card is refused. A dialog
     * appears, the edit screen stays on top, and the backend still holds 4242.
     */
    @Test
    fun theDefaultCardIsNotDeletedWhileASessionIsOpen() {
        val token = signIn(backend, "+15550142")
        addCard(token, "4242424242424242", "90210")
        backend.sessions.park(token, "101", "app", "OPEN142", null, -15, null)
        val list = openList()
        val router = router(list)
        waitFor("the card") { rows(list).contains("Visa - 4242") }
        tapRow(list, "Visa - 4242")
        // A non-empty zip field shows that the card has loaded into the form before delete is
        // triggered.
        waitFor("the card screen") { onTop(router, CardEditController::class.java) && list.findViewById<EditText>(R.id.ziptext_text)!!.text.isNotEmpty() }
        list.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.card_edit_delete, 0)
        waitFor("the refusal") { ShadowDialog.getLatestDialog() != null }
        assertTrue(onTop(router, CardEditController::class.java))
        assertEquals(listOf("4242"), serverCards(token).map { it.tail })
    }

    /**
     * The link is made by a direct POST to users/me/paypal. Unlinking from the PayPal screen must
     * remove the row and leave a null paypalId on the backend.
     */
    @Test
    fun aLinkedPayPalIsListedAndUnlinkedFromItsScreen() {
        val token = signIn(backend, "+15550143")
        // PayPal's sign-in flow links the account on the backend.
        call(token, "POST", "users/me/paypal", "{}")
        val list = openList()
        val router = router(list)
        waitFor("PayPal") { rows(list).contains("PayPal account") }

        tapRow(list, "PayPal account")
        waitFor("the PayPal screen") { onTop(router, EditPaypalFragment::class.java) }
        list.findViewById<LoadingButton>(R.id.edit_paypal_delete_button)!!.button!!.performClick()
        waitFor("the list without PayPal") { onTop(router, CardListController::class.java) && !rows(list).contains("PayPal account") }
        assertEquals(null, serverPaypalId(token))
    }

    /**
     * With an open session the unlink is refused: an AlertDialog shows and the backend keeps its
     * paypalId.
     */
    @Test
    fun payPalIsNotUnlinkedWhileASessionIsOpen() {
        val token = signIn(backend, "+15550144")
        call(token, "POST", "users/me/paypal", "{}")
        backend.sessions.park(token, "101", "app", "OPEN144", null, -15, null)
        val list = openList()
        val router = router(list)
        waitFor("PayPal") { rows(list).contains("PayPal account") }
        tapRow(list, "PayPal account")
        waitFor("the PayPal screen") { onTop(router, EditPaypalFragment::class.java) }
        list.findViewById<LoadingButton>(R.id.edit_paypal_delete_button)!!.button!!.performClick()
        // The safe cast counts any dialog other than a showing AlertDialog as not yet refused, so
        // the wait continues.
        waitFor("the refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(serverPaypalId(token) != null)
    }
}
