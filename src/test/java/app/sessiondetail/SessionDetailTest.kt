package app.sessiondetail

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.format.formatPrice
import app.format.formatRoundedPrice
import app.format.formatTimeOrDate
import backend.Backend
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.Duration
import org.threeten.bp.ZoneId
import testing.addCard
import testing.call
import testing.idle
import testing.tapStartNewSession
import android.widget.EditText
import android.view.inputmethod.EditorInfo

/** Session detail and adding time from it, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionDetailTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private val launched = mutableListOf<ActivityController<*>>()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        launched.forEach { it.pause().stop().destroy() }
    }

    private fun signIn(phone: String): String =
        backend.app.openAccount(phone).also { TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(it) }

    /** The user has made their SMS choices, so a paid checkout's result is a plain success (no SMS prompt). */
    private fun smsChosen(token: String) = backend.app.accountsByToken[token]!!.apply { smsReceipts = "disabled"; smsReminders = "disabled" }

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { launched += it }

    /** Opens a session's detail as the sessions tab does (an open session with its platform's id). */
    private fun openDetail(sessionId: Long, platformSessionId: String? = null): ControllerActivity = launch(
        ControllerActivity::class.java,
        Intent(context, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerKey.SESSION_DETAIL_CONTROLLER)
            .putExtra("BUNDLE_SESSION_ID", sessionId)
            .putExtra("BUNDLE_PLATFORM_SESSION_ID", platformSessionId)
            .putExtra("BUNDLE_IS_OPEN_SESSION", platformSessionId != null)
    ).get()

    /** The screen laid out at phone size, so its lists show their rows. */
    private fun screen(activity: Activity): View = activity.window.decorView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun shows(activity: Activity, text: String) = visibleTexts(screen(activity)).any { it.contains(text) }

    /** The view that shows [text], or the nearest view around it that takes taps. */
    private fun tappable(root: View, text: String): View? {
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(root) ?: return null
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    private fun tap(root: View, text: String) = (tappable(root, text) ?: throw AssertionError("no $text in ${visibleTexts(root)}")).performClick()

    /**
     * Taps a tile of the detail once it takes taps (tiles are disabled while the saved sessions load);
     * the screen takes one tile tap a second (on the clock, not the looper).
     */
    private fun tapTile(activity: Activity, text: String) {
        waitFor("the $text tile enabled") { tappable(screen(activity), text)?.isEnabled == true }
        Thread.sleep(1200)
        tap(screen(activity), text)
    }

    /** The session as the stand-in has it now. */
    private fun session(token: String, id: Long): Session {
        val connection = URL("http://127.0.0.1:8765/sessions/$id").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return Gson().fromJson(connection.inputStream.bufferedReader().readText(), Session::class.java)
    }

    private val newYork = ZoneId.of("America/New_York")

    @Test
    fun aRunningSessionTappedInTheSessionsTabShowsItsDetailAndStoppingItEndsIt() {
        val token = signIn("+15550300")
        val id = backend.sessions.park(token, "101", "app", "ABC123", null, -30, 120)
        val tab = launch(PagerActivity::class.java)
        val running = context.getString(R.string.active_sessions_header)
        waitFor("the session in the tab") { shows(tab.get(), running) && shows(tab.get(), "101") }

        tap(screen(tab.get()), visibleTexts(screen(tab.get())).first { it.contains("101") })
        val opened = shadowOf(tab.get()).nextStartedActivity
        assertEquals(ControllerKey.SESSION_DETAIL_CONTROLLER, opened.getSerializableExtra("CONTROLLER_KEY"))
        val detail = launch(ControllerActivity::class.java, opened).get()
        waitFor("the session's detail") { shows(detail, context.getString(R.string.action_picker_stop_parking_action)) }

        val session = session(token, id)
        val texts = visibleTexts(screen(detail))
        for (shown in listOf("101", "Main Street", "ABC123", formatTimeOrDate(session.startTime, context, newYork),
            formatTimeOrDate(session.endTime!!, context, newYork), formatPrice(5.0f, "USD", context))) {
            assertTrue("$shown in $texts", texts.any { it.contains(shown) })
        }

        tapTile(detail, context.getString(R.string.action_picker_stop_parking_action))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.confirm_dialog_positive)!!.performClick()
        waitFor("the stop") { detail.isFinishing }
        val stopped = session(token, id)
        assertFalse(stopped.endTime!!.isAfter(org.threeten.bp.OffsetDateTime.now()))
        assertEquals(30L, Duration.between(stopped.startTime, stopped.endTime).toMinutes())

        tab.pause().resume()
        waitFor("the tab without the running session") { !shows(tab.get(), running) }
    }

    @Test
    fun receiptsNeedAWellFormedAddressAndThenGoToIt() {
        val token = signIn("+15550301")
        val id = backend.sessions.park(token, "101", "app", "RCPT1", null, -30, 60)
        val detail = openDetail(id)
        val setUp = context.getString(R.string.set_up_receipts_placeholder)
        waitFor("the receipts tile") { shows(detail, setUp) }

        tapTile(detail, setUp)
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<TextInputLayout>(R.id.email_text_input_layout)!!
        for (address in listOf("", "driver@example")) {
            field.editText!!.setText(address)
            dialog.findViewById<Button>(R.id.submit_button)!!.performClick()
            assertEquals(context.getString(R.string.email_error), field.error)
        }
        field.editText!!.setText("driver@example.com")
        dialog.findViewById<Button>(R.id.submit_button)!!.performClick()
        val send = context.getString(R.string.export_receipts_placeholder)
        waitFor("the address saved") { shows(detail, send) }

        tapTile(detail, send)
        waitFor("the receipt sent") { backend.sessions.receipts.any { it.startsWith("driver@example.com: session $id,") } }
    }

    @Test
    fun anEndedSessionIsSavedForQuickParkThenRemovedAndParkAgainAsksForANewQuote() {
        val token = signIn("+15550302")
        addCard(token, "4242424242424242")
        smsChosen(token)
        val id = backend.sessions.park(token, "101", "app", "QP1", null, -180, 60)
        val detail = openDetail(id)
        val save = context.getString(R.string.action_picker_save_session_action)
        val remove = context.getString(R.string.action_picker_save_session_removed_action)
        waitFor("the save tile") { shows(detail, save) }

        tapTile(detail, save)
        waitFor("the session saved") { shows(detail, remove) }
        tapTile(detail, remove)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the session removed") { shows(detail, save) }

        detail.findViewById<LoadingButton>(R.id.park_here_again_button)!!.button!!.performClick()
        var quote: Intent? = null
        waitFor("checkout") { shadowOf(detail).nextStartedActivity?.also { quote = it } != null }
        assertEquals(ControllerKey.CONFIRM_PAYMENT_CONTROLLER, quote!!.getSerializableExtra("CONTROLLER_KEY"))
        val bundle = quote!!.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!
        assertTrue(bundle.getLong("BUNDLE_QUOTE_ID") > 0)
        assertEquals("101", bundle.getString("BUNDLE_ZONE_NUMBER"))
        assertEquals("QP1", bundle.getString("BUNDLE_SPACE_OR_LPN"))
        // The quote is in zone 101 itself: its hour at the zone's $2.50.
        val quoted = org.json.JSONObject(call(token, "GET", "quotes/${bundle.getLong("BUNDLE_QUOTE_ID")}").second)
        assertEquals(2.5, quoted.getDouble("total"), 0.001)
        // Paid at checkout, the new session closes the detail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        payAtCheckout(launch(ControllerActivity::class.java, quote).get())
        waitFor("the detail closed") { detail.isFinishing }
    }

    @Test
    fun aRunningGatedSessionShowsTheAccountsPassAsAQrCode() {
        val token = signIn("+15550303")
        backend.app.accountsByToken[token]!!.gatedToken = "PASS-303"
        val id = backend.sessions.park(token, "303", "qrgated", "GATE1", null, -20, null)
        val detail = openDetail(id, "platform-$id")
        val qr = context.getString(R.string.generic_qr_code)
        waitFor("the QR tile") { shows(detail, qr) }
        waitFor("the zone") { shows(detail, "Station Garage") }

        // The pass is the account's, which loads beside the session: until it has, the tile shows nothing.
        waitFor("the pass") { tapTile(detail, qr); ShadowDialog.getLatestDialog() != null }
        val image = (ShadowDialog.getLatestDialog() as Dialog).findViewById<ImageView>(R.id.imageview_qrcode)!!
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("PASS-303", decoded.text)
    }

    /**
     * Adds an hour from the session's [detail] and pays it ([price]) at its checkout
     * (ADD_TIME_CONTROLLER), as a user does.
     */
    private fun addAnHour(detail: Activity, price: Float) {
        val addTime = context.getString(R.string.action_picker_add_time_action)
        waitFor("the add time tile") { shows(detail, addTime) }
        tapTile(detail, addTime)
        waitFor("the shortcuts") { shows(detail, "1 hour") }
        tap(screen(detail), "1 hour")
        val pay = context.getString(R.string.add_time_confirm, formatPrice(price, "USD", context))
        waitFor("the price") { shows(detail, pay) }
        tap(screen(detail), pay)
        var opened: Intent? = null
        waitFor("checkout") { shadowOf(detail).nextStartedActivity?.also { opened = it } != null }
        assertEquals(ControllerKey.ADD_TIME_CONTROLLER, opened!!.getSerializableExtra("CONTROLLER_KEY"))
        payAtCheckout(launch(ControllerActivity::class.java, opened).get())
    }

    private fun payAtCheckout(checkout: Activity) {
        waitFor("the card that pays") { checkout.findViewById<PaymentSelector>(R.id.payment_selector)?.paymentItem != null }
        checkout.findViewById<LoadingButton>(R.id.confirm_button)!!.button!!.performClick()
        waitFor("checkout to close") { checkout.isFinishing }
    }

    /**
     * The user of [token], with a card on file and their SMS choices made, opens the sessions tab
     * and, from its start button, parks in the [zone], at the [space], for an hour, paid at checkout
     * with the card; the tab.
     */
    private fun startFromTheTab(token: String, zone: String, space: String): ActivityController<PagerActivity> {
        addCard(token, "4242424242424242")
        smsChosen(token)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val tab = launch(PagerActivity::class.java)
        val create = launch(ControllerActivity::class.java, tapStartNewSession(tab.get())!!).get()
        idle()
        for ((field, text) in listOf(R.id.editParkingZone to zone, R.id.zoneLabel to space)) {
            create.findViewById<EditText>(field)!!.apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
            idle()
        }
        val shortcuts = create.findViewById<ViewGroup>(R.id.shortcut_picker)!!
        (0 until shortcuts.childCount).map { shortcuts.getChildAt(it) as TextView }.first { it.text == "1 h" }.performClick()
        idle()
        for (button in listOf(R.id.continue_button, R.id.action_button)) {
            create.findViewById<LoadingButton>(button)!!.button!!.performClick()
            idle()
        }
        var checkout: Intent? = null
        waitFor("checkout") { shadowOf(create).nextStartedActivity?.also { checkout = it } != null }
        payAtCheckout(launch(ControllerActivity::class.java, checkout).get())
        waitFor("create session closed") { create.isFinishing }
        return tab
    }

    /** As the system does, a closed activity goes (its observers with it). */
    private fun destroy(activity: Activity) = launched.first { it.get() === activity }.also { launched.remove(it) }.pause().stop().destroy()

    /** The detail of the tab's session in [zone], tapped as a user does. */
    private fun detailFromTheTab(tab: PagerActivity, zone: String): ControllerActivity {
        waitFor("the session in the tab") { shows(tab, zone) }
        tap(screen(tab), visibleTexts(screen(tab)).first { it.contains(zone) })
        val detail = launch(ControllerActivity::class.java, shadowOf(tab).nextStartedActivity).get()
        waitFor("the session's detail") { shows(detail, context.getString(R.string.action_picker_add_time_action)) }
        return detail
    }

    /**
     * A session started from the tab and paid at checkout: its detail, opened from the tab, stays
     * open. An hour added from it, paid at its checkout, closes the detail (its observer), and the
     * tab and the detail opened again show the new end; twice.
     */
    @Test
    fun aSessionPaidFromTheTabKeepsItsDetailOpenAndEachHourAddedShowsTheNewEnd() {
        val token = signIn("+15550304")
        val tab = startFromTheTab(token, "1002", "9")
        tab.pause().resume()
        var detail = detailFromTheTab(tab.get(), "1002")
        idle()
        assertFalse(detail.isFinishing)

        val id = detail.intent.getLongExtra("BUNDLE_SESSION_ID", 0)
        var end = session(token, id).endTime!!
        val zone = ZoneId.of(session(token, id).zone.timeZone)
        repeat(2) {
            addAnHour(detail, 2f)
            end = end.plusMinutes(60)
            assertTrue(session(token, id).endTime!!.isEqual(end))
            val shown = formatTimeOrDate(end, context, zone)
            // A plain success: the detail's observer closes it, back to the tab.
            waitFor("the detail closed") { detail.isFinishing }
            destroy(detail)
            tab.pause().resume()
            waitFor("the new end in the tab") { shows(tab.get(), shown) }
            detail = detailFromTheTab(tab.get(), "1002")
            waitFor("the new end in the detail") { shows(detail, shown) }
        }
    }

    /**
     * An hour added from the session's card on the tab, on its add-time sheet, paid at its checkout
     * (ADD_TIME_CONTROLLER); the id of the session it extends.
     */
    private fun addAnHourFromTheCard(tab: PagerActivity): Long {
        val addTime = context.getString(R.string.action_picker_add_time_action)
        // The card takes the tap once its clock has ticked.
        waitFor("the add-time sheet") { tappable(screen(tab), addTime)?.performClick(); idle(); shows(tab, "1 hour") }
        tap(screen(tab), "1 hour")
        val pay = context.getString(R.string.action_pay_price, formatRoundedPrice(3.5f, "USD", context))
        waitFor("the price") { shows(tab, pay) }
        tap(screen(tab), pay)
        var opened: Intent? = null
        waitFor("checkout") { shadowOf(tab).nextStartedActivity?.takeIf { it.hasExtra("ADD_TIME_BUNDLE_KEY") }?.also { opened = it } != null }
        payAtCheckout(launch(ControllerActivity::class.java, opened).get())
        return opened!!.getBundleExtra("ADD_TIME_BUNDLE_KEY")!!.getLong("BUNDLE_SESSION_ID")
    }

    /**
     * Time added from the session's card on the tab leaves no result behind: the detail opened
     * from the tab then stays open and shows the new end, after one extension and after two in a row.
     */
    @Test
    fun timeAddedFromTheSessionsCardLeavesTheDetailOpenedLaterOpenWithTheNewEnd() {
        val token = signIn("+15550305")
        val tab = startFromTheTab(token, "1010", "21")
        var hours = 1L
        for (inARow in 1..2) {
            tab.pause().resume()
            var id = 0L
            repeat(inARow) { id = addAnHourFromTheCard(tab.get()); hours++ }
            val session = session(token, id)
            assertEquals(60 * hours, Duration.between(session.startTime, session.endTime).toMinutes())
            tab.pause().resume()
            val detail = detailFromTheTab(tab.get(), "1010")
            waitFor("the new end in the detail") { shows(detail, formatTimeOrDate(session.endTime!!, context, ZoneId.of(session.zone.timeZone))) }
            idle()
            assertFalse(detail.isFinishing)
            destroy(detail)
        }
    }
}
