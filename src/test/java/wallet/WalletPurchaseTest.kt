package wallet

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.payments.view.CardListController
import backend.Backend
import com.bluelinelabs.conductor.Router
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.top
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Wallets (H1): buying one from an offer of a quote, from the payment methods the account tab opens. */
@RunWith(RobolectricTestRunner::class)
class WalletPurchaseTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private fun signIn(phone: String): String = backend.app.openAccount(phone).also {
        TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(it)
    }

    private fun call(token: String, method: String, path: String, json: String? = null): String {
        val connection = URL("http://127.0.0.1:8765/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().readText()
    }

    /** A quote for an hour in zone 1001, as the create-session screen asks for it. */
    private fun quote(token: String): Long =
        Gson().fromJson(call(token, "POST", "quotes", """{"zone_id":1,"duration":60}"""), JsonObject::class.java).get("id").asLong

    private fun router(activity: ControllerActivity): Router =
        ControllerActivity::class.java.getDeclaredField("router").let { it.isAccessible = true; it.get(activity) as Router }

    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * The payment methods list, as the account tab's Payment item starts it (PaymentMethodsTest
     * follows that item; a second account tab in one test JVM does not show here).
     */
    private fun paymentMethods(): ControllerActivity {
        val list = Robolectric.buildActivity(ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.PAYMENT_CONTROLLER)
        ).setup().get()
        waitFor("the list") { onTop(router(list), CardListController::class.java) }
        return list
    }

    /** The checkout's wallet-only quote opens the purchase through the navigation handler. */
    private fun openPurchase(list: ControllerActivity, quoteId: Long) {
        val router = router(list)
        val cards = top(router) as CardListController
        cards.navigationHandler.navigateToWalletQuote(router, quoteId, cards, false)
        waitFor("the purchase screen") {
            onTop(router, PurchaseWalletOnlyController::class.java) &&
                list.findViewById<TextView>(R.id.just_add)?.text?.toString() == "Just add \$20.00 to your wallet"
        }
    }

    private fun purchase(list: ControllerActivity) {
        layOut(list.window.decorView)
        list.findViewById<LoadingButton>(R.id.confirm_purchase_wallet_button)!!.button!!.performClick()
    }

    @Test
    fun aSignedInUserBuysAWalletFromTheQuotesOfferWithACardOnFileAndSeesItsBalance() {
        val token = signIn("+15550150")
        call(token, "POST", "cards", """{"number":"4242424242424242","cvv":"123","expMonth":"10","expYear":"2031","zipCode":"90210"}""")
        val list = paymentMethods()
        openPurchase(list, quote(token))
        waitFor("the card on file chosen") { list.findViewById<PaymentSelector>(R.id.payment_selector)!!.paymentItem != null }

        purchase(list)
        waitFor("the balance") { list.findViewById<TextView>(R.id.balance_amount)?.text?.toString() == "\$25.00" }
        assertEquals("Wallet balance: \$25.00", list.findViewById<TextView>(R.id.wallet_balance)!!.text.toString())
        val wallets = Gson().fromJson(call(token, "GET", "wallets"), Array<JsonObject>::class.java)
        assertEquals(listOf(25.0), wallets.map { it.get("balance").asDouble })
    }

    @Test
    fun withNoPaymentMethodChosenAnOfferTapSaysSoAndPurchaseBuysNothing() {
        val token = signIn("+15550151")
        val list = paymentMethods()
        openPurchase(list, quote(token))
        val pager = list.findViewById<ViewPager>(R.id.wallet_view_pager)!!
        waitFor("the offer's page") { layOut(list.window.decorView); pager.childCount > 0 }
        pager.getChildAt(0).performClick()
        assertEquals("Please select a valid payment type to continue", ShadowToast.getTextOfLatestToast())
        purchase(list)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("[]", call(token, "GET", "wallets"))
    }
}
