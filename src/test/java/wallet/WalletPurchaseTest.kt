/*
 * Robolectric tests of buying and managing a parking wallet from the payment-methods screen, run
 * against one local Backend that the companion starts on port 8765 for the whole class. Each test
 * signs in with a phone number of its own and sets up cards or wallets directly through the
 * backend's REST calls. It then drives the screens: it taps views, lays the window out so list
 * rows exist, and waits until the router's top controller and the shown texts match. Results are
 * checked on screen and again by reading the account's wallets back from the server.
 */
package wallet

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.payments.view.CardListController
import backend.Backend
import com.bluelinelabs.conductor.Router
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.parking.core.R
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.top
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import testing.addCard
import testing.call
import testing.layOut
import testing.paymentMethodsFromAccountTab
import testing.router
import testing.signIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import ui.wallet.EditWalletController
import wallet.transactions.WalletTransactionsFragment

/** Wallets: buying one from an offer of a quote, its auto-reload and deletion, its transactions, from the payment methods the account tab opens. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WalletPurchaseTest {

    /**
     * All tests share this backend, and their different phone numbers keep their cards and wallets
     * on separate accounts.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /** A quote for an hour in zone 1001, as the create-session screen asks for it. */
    private fun quote(token: String): Long =
        Gson().fromJson(call(token, "POST", "quotes", """{"zone_id":1,"duration":60}""").second, JsonObject::class.java).get("id").asLong

    /**
     * The payment methods list, as the account tab's Payment item starts it (PaymentMethodsTest
     * follows that item; a second account tab in one test JVM does not show here).
     */
    private fun paymentMethods(): ControllerActivity {
        // setup() takes the activity through create, start and resume, and the extra makes the
        // payment controller its first screen.
        val list = Robolectric.buildActivity(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.PAYMENT_CONTROLLER)
        ).setup().get()
        // openPurchase and openWallet need this wait, because they cast or search the list only
        // once it is the router's top.
        waitFor("the list") { onTop(router(list), CardListController::class.java) }
        return list
    }

    /** The checkout's wallet-only quote opens the purchase through the navigation handler. */
    private fun openPurchase(list: ControllerActivity, quoteId: Long) {
        val router = router(list)
        // The cast holds because paymentMethods waited for CardListController to be on top.
        val cards = top(router) as CardListController
        cards.navigationHandler.navigateToWalletQuote(router, quoteId, cards, false)
        // Waiting for the offer's text as well as the controller means the quote's offer has been
        // loaded and bound, not just the screen pushed.
        waitFor("the purchase screen") {
            onTop(router, PurchaseWalletOnlyController::class.java) &&
                list.findViewById<TextView>(R.id.just_add)?.text?.toString() == "Just add \$20.00 to your wallet"
        }
    }

    private fun purchase(list: ControllerActivity) {
        // Lays the window out so the confirm button is measured and in place before it is clicked.
        layOut(list.window.decorView)
        // The click goes to the button inside the LoadingButton wrapper.
        list.findViewById<LoadingButton>(R.id.confirm_purchase_wallet_button)!!.button!!.performClick()
    }

    /** A wallet of the account, bought on the backend with a new card as the purchase screen buys it. */
    private fun buyWallet(token: String): Long {
        // Buys through the API instead of the screens: a new test card, then offer 1 funded with
        // 20 and no outstanding balance allowed. It returns the new wallet's id.
        val card = Gson().fromJson(addCard(token, "4242424242424242").second, JsonObject::class.java).get("id").asLong
        return Gson().fromJson(call(token, "POST", "wallets",
            """{"offer_id":1,"card_id":$card,"initial_fund_amount":20,"maximum_allowable_outstanding_balance":0}""").second, JsonObject::class.java).get("id").asLong
    }

    /**
     * Null while the wallet screen's amount view is not in the window.
     */
    private fun amount(list: ControllerActivity) = list.findViewById<TextView>(R.id.amount_text)?.text?.toString()

    /** The card list's wallet row, tapped: the wallet's screen, once it shows the wallet. */
    private fun openWallet(list: ControllerActivity) {
        val recycler = list.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        // Only rows the RecyclerView has attached are its children, so the search sees just what
        // is laid out at that moment.
        fun row() = (0 until recycler.childCount).map { recycler.getChildAt(it) }.firstOrNull { "Parking wallet" in visibleTexts(it) }
        // Laying out on each poll lets rows bound after the list's data arrives become children.
        waitFor("the wallet row") { layOut(list.window.decorView); row() != null }
        row()!!.performClick()
        // A non-empty amount means the wallet itself has loaded, not only its screen.
        waitFor("the wallet screen") { onTop(router(list), EditWalletController::class.java) && !amount(list).isNullOrEmpty() }
    }

    @Test
    fun aSignedInUserBuysAWalletFromTheQuotesOfferWithACardOnFileAndSeesItsBalance() {
        val token = signIn(backend, "+15550150")
        // With a card on file, the purchase screen chooses a payment without any tap, which the
        // wait below checks.
        addCard(token, "4242424242424242")
        val list = paymentMethods()
        openPurchase(list, quote(token))
        waitFor("the card on file chosen") { list.findViewById<PaymentSelector>(R.id.payment_selector)!!.paymentItem != null }

        purchase(list)
        // The screen offered to add $20.00, yet the balance comes out at $25.00, both on screen
        // and on the server.
        waitFor("the balance") { list.findViewById<TextView>(R.id.balance_amount)?.text?.toString() == "\$25.00" }
        assertEquals("Wallet balance: \$25.00", list.findViewById<TextView>(R.id.wallet_balance)!!.text.toString())
        val wallets = Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java)
        assertEquals(listOf(25.0), wallets.map { it.get("balance").asDouble })
    }

    /** The purchase's payment selector opens checkout's payment list, whose other card then pays for the wallet. */
    @Test
    fun anotherCardPickedInThePaymentListPaysForTheWallet() {
        val token = signIn(backend, "+15550155")
        addCard(token, "4242424242424242")
        // The second card, ending 4444, is the one the test picks; its id is kept to check the
        // wallet's card later.
        val other = Gson().fromJson(addCard(token, "5555555555554444").second, JsonObject::class.java).get("id").asLong
        val list = paymentMethods()
        openPurchase(list, quote(token))
        waitFor("the card on file chosen") { list.findViewById<PaymentSelector>(R.id.payment_selector)!!.paymentItem != null }

        // Tapping the selector opens checkout's payment list, whose list reuses the
        // status_list_recycler_view id.
        list.findViewById<PaymentSelector>(R.id.payment_selector)!!.performClick()
        waitFor("the payment list") { onTop(router(list), app.display.PaymentMethodsFragment::class.java) }
        val methods = list.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        // The list is laid out on each poll, so the row ending 4444 is found once it is bound.
        waitFor("its other card") { layOut(methods); (0 until methods.childCount).any { "4444" in visibleTexts(methods.getChildAt(it)).joinToString() } }
        (0 until methods.childCount).map { methods.getChildAt(it) }.first { "4444" in visibleTexts(it).joinToString() }.performClick()
        // Back on the purchase screen, the selector must show the picked card before the test
        // pays.
        waitFor("the purchase with that card") {
            onTop(router(list), PurchaseWalletOnlyController::class.java) &&
                "4444" in visibleTexts(list.findViewById(R.id.payment_selector)!!).joinToString()
        }

        purchase(list)
        waitFor("the balance") { list.findViewById<TextView>(R.id.balance_amount)?.text?.toString() == "\$25.00" }
        val wallet = Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java).single()
        // The server's single wallet is paid by the picked card, not by the first card on file.
        assertEquals(other, wallet.getAsJsonObject("card").get("id").asLong)
    }

    @Test
    fun withNoPaymentMethodChosenAnOfferTapSaysSoAndPurchaseBuysNothing() {
        val token = signIn(backend, "+15550151")
        val list = paymentMethods()
        openPurchase(list, quote(token))
        val pager = list.findViewById<ViewPager>(R.id.wallet_view_pager)!!
        // The pager needs a laid-out page before the offer can be tapped.
        waitFor("the offer's page") { layOut(list.window.decorView); pager.childCount > 0 }
        // With no card on file, tapping the offer only shows this toast.
        pager.getChildAt(0).performClick()
        assertEquals("Please select a valid payment type to continue", ShadowToast.getTextOfLatestToast())
        purchase(list)
        // Drains the main looper's pending tasks before asking the server, which must still list
        // no wallet.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("[]", call(token, "GET", "wallets").second)
    }

    @Test
    // First in its JVM (name order): a later test's account tab does not show (README, "Build and test").
    fun aReloadAmountPickedOnTheWalletRowsScreenTurnsAutoReloadOnAndShowsOnReopening() {
        val token = signIn(backend, "+15550152")
        // The wallet is bought through the API, so the test starts straight at the wallet row.
        val walletId = buyWallet(token)
        val list = paymentMethodsFromAccountTab()
        openWallet(list)

        list.findViewById<View>(R.id.deposit_amount_button)!!.performClick()
        // The amount picker is a dialog with its own window, so it is laid out apart from the
        // activity's window.
        val sheet = ShadowDialog.getLatestDialog()
        layOut(sheet.window!!.decorView)
        val amounts = sheet.findViewById<RecyclerView>(R.id.charge_items)!!
        assertEquals(listOf("\$20.00", "\$50.00"), visibleTexts(amounts))
        // Child 1 is the $50.00 row of the two listed.
        amounts.getChildAt(1).performClick()
        assertEquals("\$50.00", amount(list))
        // Submitting saves and pops back to the card list; the server then holds the same single
        // wallet with auto-reload on at 50.
        list.findViewById<LoadingButton>(R.id.submit_wrapper)!!.button!!.performClick()
        waitFor("the list again") { onTop(router(list), CardListController::class.java) }
        val wallet = Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java).single()
        assertEquals(walletId, wallet.get("id").asLong)
        assertEquals(true, wallet.get("auto_recharge").asBoolean)
        assertEquals(50.0, wallet.get("recharge_amount").asDouble, 0.0)

        // Reopening the wallet reads the saved reload amount back from the server.
        openWallet(list)
        assertEquals("\$50.00", amount(list))
    }

    /** Save puts what the screen shows to the server; refused (the card that pays for the wallet was deleted), the screen says so and stays. */
    @Test
    fun savingAWalletWhoseCardWasDeletedShowsTheErrorAndKeepsTheScreen() {
        val token = signIn(backend, "+15550154")
        buyWallet(token)
        // buyWallet added exactly one card, so single() finds the wallet's card, which is deleted
        // next.
        val card = Gson().fromJson(call(token, "GET", "cards").second, Array<JsonObject>::class.java).single().get("id").asLong
        call(token, "DELETE", "cards/$card")
        val list = paymentMethods()
        openWallet(list)

        // Clears earlier toasts so the wait below sees only the one from this save.
        ShadowToast.reset()
        list.findViewById<LoadingButton>(R.id.submit_wrapper)!!.button!!.performClick()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again." }
        // A refused save leaves the wallet screen on top.
        assertEquals(true, onTop(router(list), EditWalletController::class.java))
    }

    /** The wallet screen's menu Delete asks first, naming the wallet: Cancel keeps it; confirmed, it is gone from the account and the list. */
    @Test
    fun theWalletMenusDeleteAsksFirstAndConfirmedDeletesTheWallet() {
        val token = signIn(backend, "+15550156")
        buyWallet(token)
        val list = paymentMethods()
        openWallet(list)
        val menu = list.findViewById<Toolbar>(R.id.toolbar)!!.menu

        // Dispatches the menu item as a tap would, which opens a confirmation dialog.
        menu.performIdentifierAction(R.id.menu_item_wallet_delete, 0)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete your USD wallet? Its balance goes with it.", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // After Cancel, the server still has the one wallet.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java).size)

        menu.performIdentifierAction(R.id.menu_item_wallet_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming deletes the wallet and returns to the list.
        waitFor("the list again") { onTop(router(list), CardListController::class.java) }
        assertEquals("[]", call(token, "GET", "wallets").second)
        val rows = list.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        // The list must show the card ending 4242 and no wallet row; it is laid out on each poll
        // while rows rebind.
        waitFor("the card alone") {
            layOut(list.window.decorView)
            val texts = (0 until rows.childCount).flatMap { visibleTexts(rows.getChildAt(it)) }.joinToString()
            "4242" in texts && "Parking wallet" !in texts
        }
    }

    @Test
    fun theWalletsMenuListsItsPurchaseReloadAndAParkingPaidFromItUnderTheirMonth() {
        val token = signIn(backend, "+15550153")
        val walletId = buyWallet(token)
        // Bought a year ago: the same month of another year gets its own banner.
        backend.cards.backdate(walletId, 12)
        val card = Gson().fromJson(call(token, "GET", "cards").second, Array<JsonObject>::class.java).single().get("id").asLong
        // Turns auto-reload on with a reload of 20, paid by the wallet's one card.
        call(token, "PUT", "wallets/$walletId", """{"card_id":$card,"auto_recharge":true,"recharge_amount":20}""")
        // Twelve hours in the plate-read lot at $2.50 an hour, paid from the wallet when the plate leaves.
        val session = backend.sessions.park(token, "5500", "qrgated", "TX100", null, -720, null)
        // Stopping the session settles the parking from the wallet. The balance goes from 25 on
        // purchase, plus the 20 auto-reload to 45, minus the 30 parking to 15, and the list shows
        // these newest first.
        call(token, "POST", "sessions/$session/stop")

        val list = paymentMethods()
        openWallet(list)
        list.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.menu_item_wallet_transactions, 0)
        val rows = { list.findViewById<RecyclerView>(R.id.wallet_transactions_list) }
        // Three transactions are expected: the purchase, the reload and the parking payment.
        waitFor("the transactions") { onTop(router(list), WalletTransactionsFragment::class.java) && rows()?.adapter?.itemCount == 3 }
        // Lays the window out so all three rows are children before they are read.
        layOut(list.window.decorView)
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val bought = now.minusMonths(12)
        // A month banner heads only the first row of its month: row 0 carries the current month's
        // banner, row 1 shares that month and has none, and row 2, twelve months back, has its
        // own.
        fun month(date: ZonedDateTime) = listOf(date.format(DateTimeFormatter.ofPattern("MMM y")))
        // Each row shows its day as the weekday abbreviation and the day of the month, both taken
        // in UTC like now.
        fun day(date: ZonedDateTime) = listOf(date.format(DateTimeFormatter.ofPattern("E")), date.format(DateTimeFormatter.ofPattern("d")))
        assertEquals(listOf(
            month(now) + day(now) + listOf("\$30.00 paid", "Wallet balance: \$15.00", "DR"),
            day(now) + listOf("\$20.00 added", "Wallet balance: \$45.00", "CR"),
            month(bought) + day(bought) + listOf("\$25.00 added", "Wallet balance: \$25.00", "CR")
        ), (0 until 3).map { visibleTexts(rows()!!.getChildAt(it)) })
    }
}
