package ui.opensession

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.account.overview.HomeMenuAdapter
import app.vehiclelist.VehicleListController
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.user.User
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.top
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.scenes.evCharging.EvChargingScene
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.payment.PaymentSelector
import jurisdiction.JurisdictionPickerFragment
import licencePlate.entry.LicencePlateEntryController
import manageVehicle.ManageVehicleAction
import manageVehicle.ManageVehicleController
import obrinix.ObriNixFragment
import obrinix.wallet.GatedPurchaseWalletController
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import paymentmethod.CardMethod
import java.time.Duration
import testing.accountTab
import testing.addCard
import testing.call
import testing.idle
import testing.layOut
import testing.router
import testing.signIn
import testing.tapCompose

/** Licence-plate auto pay, gated parking and EV charging, from the account menu, with a wallet bought on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OpenSessionTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /** A signed-in account with a card and (unless [withWallet] is false) a wallet that reloads from it. */
    private fun signIn(phone: String, withWallet: Boolean = true): String {
        val token = signIn(backend, phone)
        addCard(token, "4242424242424242")
        if (withWallet) backend.cards.openWallet(token, 20.0)
        return token
    }

    /** The app's tabs, whose config checks plates: the first start loads the in-app settings, then it is set as a fetched config would. */
    private fun startApp(): PagerActivity {
        Robolectric.buildActivity(PagerActivity::class.java).setup()
        idle()
        // The app's config loads its in-app defaults off the main thread; a value set before that would be replaced.
        waitFor("the in-app config defaults") { FirebaseRemoteConfig.getInstance().getString("is_ev_pin_station_enabled") == "false" }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("vehicle_license_plate_validation" to true))
        return Robolectric.buildActivity(PagerActivity::class.java).setup().get()
    }

    /** The account tab's item [title], tapped: the screen it starts. */
    private fun openFromAccountMenu(pager: PagerActivity, title: String): ControllerActivity {
        var menu: RecyclerView? = null
        waitFor("the account tab's $title") {
            menu = accountTab(pager)?.view?.findViewById(R.id.recycler_view)
            (menu?.adapter as HomeMenuAdapter?)?.menuItems?.any { it.title == title } == true
        }
        val position = (menu!!.adapter as HomeMenuAdapter).menuItems.indexOfFirst { it.title == title } + 1
        menu!!.scrollToPosition(position)
        layOut(menu!!)
        menu!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()
    }

    /** Each change of an open-session screen's state sets its buttons again: its cards, wallets, offers and config are in. */
    private fun loaded(screen: ControllerActivity): Boolean {
        val state = (router(screen).backstack.last().controller as OpenSessionFragment).viewState
        return listOf(state?.cards, state?.wallets, state?.offers).all { it?.status == Status.SUCCESS } && state?.config != null
    }

    /** Taps the row of the sheet or dialog showing [text]. */
    private fun tap(dialog: Dialog, text: String) {
        var view: View? = findText(dialog.window!!.decorView, text)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun sheetShowing(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && findText(it.window!!.decorView, text) != null }

    @Test
    fun licencePlateEntryFromTheAccountMenuTurnsAutoPayOnForACarWhoseOpenSessionTheSessionsTabShows() {
        val token = signIn("+15550161")
        val pager = startApp()
        val screen = openFromAccountMenu(pager, "Licence plate entry")
        val router = router(screen)
        waitFor("the plate entry screen") { onTop(router, LicencePlateEntryController::class.java) }

        // Its first-time sheet turns auto reload on, which lets a car be set up and registers the account's gated entry.
        waitFor("the set-up sheet") { sheetShowing("I understand") != null }
        tap(sheetShowing("I understand")!!, "I understand")
        val next = screen.findViewById<TextView>(R.id.nextBtn)!!
        waitFor("set up a car") { next.isEnabled && next.visibility == View.VISIBLE }
        // With the wallet and what reloads it in, the payment row shows the car still to set up.
        waitFor("the payment row") { screen.findViewById<View>(R.id.vehicleRow)!!.visibility == View.VISIBLE }
        waitFor("the account's gated entry") { Gson().fromJson(call(token, "GET", "users/me").second, User::class.java).gated?.gatedToken?.userToken != null }

        // A car added from the account's vehicles: a malformed plate is refused; a valid one, with its auto pay on, is let in at the plate-read lot.
        val vehicles = router(openFromAccountMenu(pager, "Vehicles"))
        waitFor("the vehicles, with auto pay") { (top(vehicles) as? VehicleListController)?.viewModel?.autoReloadEnabled == true }
        tapCompose(top(vehicles), screen.getString(R.string.action_add))
        waitFor("the vehicle screen") { onTop(vehicles, ManageVehicleController::class.java) }
        val vehicle = top(vehicles) as ManageVehicleController
        waitFor("its auto pay switch") { vehicle.viewModel.uiState.value.updatedAutoReload != null }
        vehicle.viewModel.dispatch(ManageVehicleAction.LicensePlateNumberChanged("7LPR-204"))
        tapCompose(vehicle, "State or province")
        waitFor("the picker") { onTop(vehicles, JurisdictionPickerFragment::class.java) }
        tapCompose(top(vehicles), "Ontario")
        waitFor("back on the vehicle") { onTop(vehicles, ManageVehicleController::class.java) }
        tapCompose(vehicle, "Save")
        waitFor("the plate's error") { vehicle.viewModel.uiState.value.validationError == R.string.common_licensePlateNumberInvalidError }
        vehicle.viewModel.dispatch(ManageVehicleAction.LicensePlateNumberChanged("7LPR204"))
        val switches = ArrayList<View>()
        vehicle.view!!.findViewsWithText(switches, screen.getString(R.string.manage_vehicle_auto_reload_title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        switches.filterIsInstance<SwitchCompat>().single().performClick()
        waitFor("its auto pay on") { vehicle.viewModel.uiState.value.updatedAutoReload == true }
        tapCompose(vehicle, "Save")
        waitFor("back on the vehicles") { onTop(vehicles, VehicleListController::class.java) }

        val tab = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        waitFor("its open session in the sessions tab") { layOut(tab.window.decorView); visibleTexts(tab.window.decorView).containsAll(listOf("Gated parking", "Zone 5500")) }
    }

    /** The charger of a zone's station is chosen: charging starts, and its stop bills the wallet. */
    @Test
    fun evChargingFromTheAccountMenuStartsFromTheZoneSearchAtAChargerUntilItsStopShowsTheCost() {
        val token = signIn("+15550162")
        val pager = startApp()
        val screen = openFromAccountMenu(pager, "EV charging")
        waitFor("the EV screen") { onTop(router(screen), EvChargingScene::class.java) }
        val button = screen.findViewById<TextView>(R.id.filledButton)!!
        waitFor("the auto reload prompt") { button.text == "Turn on auto reload to charge" }
        waitFor("the wallet that pays") { loaded(screen) && screen.findViewById<PaymentSelector>(R.id.paymentSelector)!!.paymentItem != null }
        button.performClick()
        waitFor("the auto reload sheet") { sheetShowing("Not now") != null }
        // Not now leaves auto reload off; the sheet's own item turns it on.
        tap(sheetShowing("Not now")!!, "Not now")
        assertFalse(screen.findViewById<SwitchCompat>(R.id.autoReloadSwitch)!!.isChecked)
        Thread.sleep(600) // the button takes one tap each half second
        button.performClick()
        waitFor("the sheet again") { sheetShowing("Turn on auto reload") != null }
        tap(sheetShowing("Turn on auto reload")!!, "Turn on auto reload")
        waitFor("the start button") { button.text == "Start charging" && button.isClickable }
        // No zone was given: charging starts from the zone search of create session, among the EV zones.
        button.performClick()
        val search = Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitFor("the zone search") { search.findViewById<EditText>(R.id.editParkingZone) != null }
        search.findViewById<EditText>(R.id.editParkingZone)!!.apply { setText("3001"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        var opened: Intent? = null
        // (The zone search asks for the location permission first.)
        waitFor("the zone's station") { shadowOf(search).nextStartedActivity?.also { opened = it }?.hasExtra("CONTROLLER_KEY") == true }
        assertEquals(ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER, opened!!.getSerializableExtra("CONTROLLER_KEY"))

        val station = Robolectric.buildActivity(ControllerActivity::class.java, opened).setup().get()
        waitFor("the chargers") { layOut(station.window.decorView); visibleTexts(station.window.decorView).any { it.startsWith("3001-1") } }
        val charger = findText(station.window.decorView, visibleTexts(station.window.decorView).first { it.startsWith("3001-1") })!!
        (charger.parent as View).performClick()
        waitFor("the connector sheet") { sheetShowing("Stop charging") != null }
        waitFor("the charger charging") { layOut(station.window.decorView); visibleTexts(station.window.decorView).first { it.startsWith("3001-1") }.endsWith("CHARGING") }
        // An hour at the 7.4 kW charger, at 0.30 a kWh.
        val charge = Gson().fromJson(call(token, "GET", "sessions/active").second, Array<io.parking.core.data.session.Session>::class.java).single()
        backend.sessions.backdate(charge.id, 60)
        tap(sheetShowing("Stop charging")!!, "Stop charging")
        waitFor("the cost") { ShadowToast.getTextOfLatestToast()?.startsWith("Charging stopped: ") == true }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("2.21"))
    }

    /**
     * Gated parking without a wallet: once auto reload is on, the payment sheet's Wallet buys the
     * gated wallet with the card on file; the pass then shows, as a QR code too, and the gates' entry
     * and exit keep auto reload on while the pass is in.
     */
    @Test
    fun gatedParkingFromTheAccountMenuBuysItsWalletWithTheCardGetsItsPassShowsItsQrCodeAndKeepsAutoReloadOnWhileThePassIsIn() {
        val token = signIn("+15550164", withWallet = false)
        val pager = startApp()
        val screen = openFromAccountMenu(pager, "Gated parking")
        waitFor("the gated screen") { onTop(router(screen), ObriNixFragment::class.java) }
        val row = screen.findViewById<View>(R.id.paymentSelector)!!
        waitFor("the screen's payment rows") { loaded(screen) }

        // Auto reload off: the row asks for it first; on, the account gets its pass.
        row.performClick()
        waitFor("the auto reload prompt") { sheetShowing("Continue") != null }
        tap(sheetShowing("Continue")!!, "Continue")
        waitFor("auto reload on") { (top(router(screen)) as ObriNixFragment).autoPaySetting == true }
        row.performClick()
        waitFor("the payment sheet") { sheetShowing("How do you want to pay?") != null }
        tap(sheetShowing("How do you want to pay?")!!, "Wallet")
        waitFor("the gated wallet purchase") { onTop(router(screen), GatedPurchaseWalletController::class.java) }
        val purchase = top(router(screen)) as GatedPurchaseWalletController
        waitFor("the card on file, to pay") { purchase.paymentSelector.paymentItem is CardMethod }
        purchase.confirmButton.button!!.performClick()
        waitFor("the wallet") { call(token, "GET", "wallets").second.contains("\"card\"") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("back on the gated screen") { onTop(router(screen), ObriNixFragment::class.java) }

        val pass = screen.findViewById<TextView>(R.id.filledButton)!!
        waitFor("the gate pass") { pass.isClickable && pass.visibility == View.VISIBLE }
        val userToken = Gson().fromJson(call(token, "GET", "users/me").second, User::class.java).gated!!.gatedToken!!.userToken!!
        assertEquals("Gate pass: $userToken", screen.findViewById<TextView>(R.id.bottomText)!!.text.toString())

        pass.performClick()
        waitFor("its QR code") { sheetShowing("Your gate pass") != null }
        val qr = sheetShowing("Your gate pass")!!.window!!.decorView.findViewById<ImageView>(R.id.imageview_qrcode)!!
        assertTrue((qr.drawable as BitmapDrawable).bitmap.width > 0)
        tap(sheetShowing("Your gate pass")!!, "Close")

        // Saved to Google Wallet: the browser opens the pass's save link.
        screen.findViewById<View>(R.id.outlinedButton)!!.performClick()
        waitFor("the pass's save link") { shadowOf(screen).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("http://127.0.0.1:8765/gated/pass/$userToken", shadowOf(screen).nextStartedActivity.dataString)

        // The gates read the pass at entry: auto reload stays on while it is in the lot, and goes off after its exit.
        val switch = screen.findViewById<SwitchCompat>(R.id.autoReloadSwitch)!!
        backend.sessions.gate(userToken)
        switch.performClick()
        waitFor("the open session") { sheetShowing("A session is still open") != null }
        tap(sheetShowing("A session is still open")!!, "OK")
        assertTrue(switch.isChecked)
        backend.sessions.gate(userToken)
        switch.performClick()
        waitFor("auto reload off") { sheetShowing("Auto reload is off") != null && (top(router(screen)) as ObriNixFragment).autoPaySetting == false }
    }

}
