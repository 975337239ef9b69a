package app.display

import account.sms.SmsRoutingViewModel
import android.content.Context
import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import io.parking.core.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.widgets.LoadingButton
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.idle
import testing.layOut
import io.parking.core.data.session.Session
import android.content.DialogInterface
import android.os.Looper
import java.time.Duration
import testing.texts
import testing.addCard
import testing.call
import testing.router
import org.robolectric.shadows.ShadowToast
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.activities.SignInFlow.waitFor
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import component.ParkBindings
import component.SessionsBindings
import crashreporting.CrashReporter
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import testing.await
import testing.awaitValue
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.OffsetDateTime
import paymentmethod.CardMethod
import review.AppReviewRules
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule
import java.util.Calendar

/**
 * Confirming a quote through ConfirmPaymentViewModel on the app's modules, against the backend
 * stand-in: the quote and the cards load, paying with a card starts the session of the quote, and
 * the after-session rule then offers the SMS settings or nothing; on the checkout screen, a validation
 * code is checked with the backend before it pays.
 */
@RunWith(RobolectricTestRunner::class)
class ConfirmPaymentTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var quotes: QuoteRepository
    private lateinit var cards: CardRepository
    private lateinit var viewModel: ConfirmPaymentViewModel
    private lateinit var token: String

    @Before
    fun signIn() {
        val preferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
        token = backend.app.openAccount("+15550188")
        TokenRepository(preferences).setToken(token)
        val data = DataModule()
        val network = NetworkModule()
        val http = HttpClientModule()
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(TokenRepository(preferences)),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        quotes = QuoteRepository(ParkBindings.quoteService(retrofit))
        cards = CardRepository(network.cardService(retrofit))
        val users = UserRepository(network.userService(retrofit), data.userDao(data.parkingDb(context)), TokenRepository(preferences), SchedulerPool())
        val config = ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance()))
        viewModel = ConfirmPaymentViewModel(
            quotes,
            cards,
            SessionRepository(SessionsBindings.sessionService(retrofit), SchedulerPool(io = Schedulers.trampoline())),
            WalletRepository(network.walletService(retrofit)),
            users,
            UserSettingsProvider(preferences),
            DisplayRulesViewModel(SmsRoutingViewModel(users), AppReviewRules(users, config, preferences)),
            CrashReporter(),
            config
        )
    }

    private fun quoteAndCard(): Pair<Quote, Card> {
        val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100
        val card = await(cards.addNew("5555555555554444", 123, 6, nextYear, null, "90210", null, false, null, null)).data!!
        // Zone 3 (Harbour Front) parks at $3.50 an hour.
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 90, 3L, null, null)).data!!
        viewModel.setQuoteId(quote.id)
        assertEquals(quote, awaitValue(viewModel.quote))
        return quote to card
    }

    @Test
    fun payingTheQuoteWithACardStartsItsSessionAndOffersTheSmsSettingsAfterwards() {
        val (quote, card) = quoteAndCard()
        assertEquals(5.25f, quote.total)
        assertEquals(listOf(card), await(viewModel.cards).data)
        val option = viewModel.selectPaymentOption(CardMethod(card), quote.paymentOptions)
        assertTrue(option!!.paymentMethods.contains("mastercard"))

        val started = await(viewModel.startSessionWithPayment(CardMethod(card)))
        assertEquals(Status.SUCCESS, started.status)
        val session = started.data!!
        assertEquals("1010", session.zone.number)
        viewModel.setLastUsedCardId(card.id)
        assertEquals(card.id, viewModel.getLastUsedCardId())
        assertEquals(session.id, await(viewModel.findSessionForQuote()).data!!.id)

        // A new user has never set the SMS receipts and reminders: the SMS settings come next.
        val afterwards = viewModel.getAfterSessionState()
        viewModel.notifySessionCreated(session.id)
        viewModel.setAfterSessionFlag(true)
        assertEquals(DisplaySmsPreferences(session.id), awaitValue(afterwards))
    }

    @Test
    fun aQuoteIsNotPaidWithoutAPaymentAndWithTheSmsPromptDeclinedNothingFollowsTheSession() {
        val (_, card) = quoteAndCard()
        assertEquals(402, await(viewModel.startSession()).error!!.code)

        val session = await(viewModel.startSessionWithPayment(CardMethod(card))).data!!
        val afterwards = viewModel.getAfterSessionState()
        viewModel.notifySessionCreated(session.id)
        viewModel.setAfterSessionFlag(false)
        // The rating prompt is off in the configuration: no app review either.
        assertEquals(DisplayNothing(), awaitValue(afterwards))
    }

    /** Checkout's pay button tapped: checkout closes, and the session the stand-in made of [quote]. */
    private fun pay(checkout: ControllerActivity, quote: Quote): Session {
        checkout.findViewById<LoadingButton>(R.id.confirm_button)!!.button!!.performClick()
        waitFor("checkout to close") { checkout.isFinishing }
        viewModel.setQuoteId(quote.id)
        awaitValue(viewModel.quote)
        return await(viewModel.findSessionForQuote()).data!!
    }

    /** Checkout as the sessions tab's quick park opens it (ControllerActivity's CONFIRM_PAYMENT_CONTROLLER), for [quote]. */
    private fun openCheckout(quote: Quote, zoneNumber: String = "1010"): ControllerActivity {
        val bundle = Bundle().apply {
            putLong("BUNDLE_QUOTE_ID", quote.id)
            putLong("BUNDLE_ZONE_ID", quote.zoneId)
            putString("BUNDLE_ZONE_NUMBER", zoneNumber)
            putBoolean("BUNDLE_IS_WALLET_ONLY", quote.isWalletOnly())
        }
        val intent = Intent(context, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerKey.CONFIRM_PAYMENT_CONTROLLER).putExtra("QUICK_PARK_BUNDLE_KEY", bundle)
        return Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun aWrongValidationCodeShowsTheCodesErrorAndOneThatFreesTheQuoteLetsItBePaidWithoutACard() {
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 90, 3L, null, null)).data!!
        val checkout = openCheckout(quote)
        checkout.findViewById<View>(R.id.master_card)!!.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val code = dialog.findViewById<EditText>(R.id.validation_code_edit_text)!!
        code.setText("NOTACODE")
        dialog.findViewById<Button>(R.id.button_confirm)!!.performClick()
        idle()
        assertEquals("This validation code is not valid.", dialog.findViewById<TextInputLayout>(R.id.validation_text_input_layout)!!.error.toString())

        code.setText("PARKFREE")
        dialog.findViewById<Button>(R.id.button_confirm)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Paid with no card: the code freed the quote (a quote that costs needs a payment), and its session costs nothing.
        val session = pay(checkout, quote)
        assertEquals(null, session.card)
        assertEquals(0f, session.total)
    }

    /** Payment method choice: checkout's payment selector opens the payment list, whose other card then pays the quote. */
    @Test
    fun anotherCardPickedInThePaymentListPaysTheQuote() {
        val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100
        await(cards.addNew("4111111111111111", 123, 6, nextYear, null, "90210", null, false, null, null))
        val other = await(cards.addNew("5555555555554444", 123, 6, nextYear, null, "90210", null, false, null, null)).data!!
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 90, 3L, null, null)).data!!
        val checkout = openCheckout(quote)
        val selector = checkout.findViewById<View>(R.id.payment_selector)!!
        assertTrue(texts(selector).toString(), texts(selector).any { it.contains("1111") })

        selector.performClick()
        idle()
        val list = checkout.findViewById<RecyclerView>(R.id.status_list_recycler_view)!!
        layOut(list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> texts(row).any { it.contains("4444") } }.performClick()
        idle()
        // Back on checkout (a new view), which shows the card picked.
        val shown = texts(checkout.findViewById(R.id.payment_selector)!!)
        assertTrue(shown.toString(), shown.any { it.contains("4444") })

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(other.id, pay(checkout, quote).card!!.id)
    }

    /**
     * An expired quote: with the config's expiry warning on, checkout counts down to the stand-in's
     * quote expiry (QUOTE_MINUTES: 13 minutes, then the 2 of the warning); then it says the price
     * expired, and its button ends checkout.
     */
    @Test
    fun theCountdownEndsCheckoutWhenTheQuoteExpires() {
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 90, 3L, null, null)).data!!
        // The first start loads the in-app settings; the warning is then set as a fetched config would.
        openCheckout(quote)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("checkout_expiration_warning" to
            """{"checkout_expiration_warning_enabled":true,"checkout_expiration_warning_time_to_trigger_sec":780,"checkout_expiration_warning_duration_sec":120}"""))
        idle()
        val checkout = openCheckout(quote)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        val timer = checkout.findViewById<View>(R.id.view_checkout_timer)!!
        timer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        timer.layout(0, 0, 1080, timer.measuredHeight)
        idle()

        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("This price is no longer held. Start again for a new one.", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(checkout.isFinishing)
    }

    /**
     * A wallet of the account ($25, bought with a card), and the wallet checkout of a quote of [minutes] in
     * Museum Lot, a zone paid from a wallet only ($8.00 an hour), once it shows the wallet.
     */
    private fun walletCheckout(minutes: Long, reloadAmount: Int? = null): Triple<ControllerActivity, Long, Quote> {
        card = Gson().fromJson(addCard(token, "5555555555554444").second, JsonObject::class.java).get("id").asLong
        val wallet = Gson().fromJson(call(token, "POST", "wallets", """{"offer_id":1,"card_id":$card,"initial_fund_amount":20}""").second,
            JsonObject::class.java).get("id").asLong
        reloadAmount?.let { reload(wallet, it, auto = false) }
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), minutes, 9L, null, null)).data!!
        val checkout = openCheckout(quote, "9900")
        waitFor("the wallet") { checkout.findViewById<View>(R.id.ll_wallet_container)?.visibility == View.VISIBLE }
        assertTrue(router(checkout).backstack.single().controller is WalletFragment)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Triple(checkout, wallet, quote)
    }

    private var card = 0L

    /** The wallet reloads by [amount] from the card, [auto]matically or not, as set on another device. */
    private fun reload(wallet: Long, amount: Int, auto: Boolean) =
        call(token, "PUT", "wallets/$wallet", """{"card_id":$card,"auto_recharge":$auto,"recharge_amount":$amount}""")

    private fun balance(): Double =
        Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java).single().get("balance").asDouble

    /** A wallet-only quote (quick park in a zone paid from a wallet) is checked out on the wallet screen and paid from the wallet. */
    @Test
    fun aWalletOnlyQuoteIsShownWithTheWalletAndPaidFromIt() {
        val (checkout, wallet, quote) = walletCheckout(90)
        assertEquals("$12.00", checkout.findViewById<TextView>(R.id.tv_total_parking_price)!!.text.toString())
        val page = texts(checkout.findViewById(R.id.vp_offers)!!)
        assertTrue(page.toString(), page.any { it.contains("$25") })
        assertEquals(View.GONE, checkout.findViewById<View>(R.id.payment_selector)!!.visibility)

        assertEquals(wallet, pay(checkout, quote).wallet!!.id)
        assertEquals(13.0, balance(), 0.001)
    }

    /** A wallet short of the quote's total offers its reload first: refused while the wallet does not reload itself, paid once it does. */
    @Test
    fun aWalletShortOfTheTotalOffersItsReloadWhichPaysOnceTheWalletReloadsItself() {
        // Four hours cost $32.00: the $25 wallet is short; it reloads by $20, not by itself yet.
        val (checkout, wallet, _) = walletCheckout(240, reloadAmount = 20)
        val pay = checkout.findViewById<LoadingButton>(R.id.confirm_button)!!.button!!
        fun confirmReload() {
            val before = ShadowDialog.getLatestDialog()
            pay.performClick()
            waitFor("the reload dialog") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals("Your wallet will be reloaded with $20.00 to pay for this parking.",
                dialog.findViewById<TextView>(R.id.wallet_reload_text)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        confirmReload()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Your wallet is short of funds and does not reload by itself." }
        assertFalse(checkout.isFinishing)
        assertEquals(25.0, balance(), 0.001)

        reload(wallet, 20, auto = true)
        confirmReload()
        waitFor("checkout to close") { checkout.isFinishing }
        assertEquals(13.0, balance(), 0.001)
    }

    /** Without a wallet, a wallet-only quote's checkout buys one (with the card on file, the quote's offer) and then pays the quote from it. */
    @Test
    fun aWalletOnlyQuoteWithoutAWalletBuysOneWithTheCardAndIsPaidFromIt() {
        card = Gson().fromJson(addCard(token, "5555555555554444").second, JsonObject::class.java).get("id").asLong
        val quote = await(quotes.requestQuote(OffsetDateTime.now(), 90, 9L, null, null)).data!!
        val checkout = openCheckout(quote, "9900")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val confirm = checkout.findViewById<LoadingButton>(R.id.confirm_button)!!
        waitFor("the wallet to buy") { confirm.buttonText.toString() == context.getString(R.string.reaload_auto_recharge_button_text) }
        confirm.button!!.performClick()
        waitFor("the wallet purchase") { router(checkout).backstack.last().controller is wallet.PurchaseWalletOnlyController }
        val purchase = router(checkout).backstack.last().controller as wallet.PurchaseWalletOnlyController
        waitFor("the card that buys it") { (purchase.paymentSelector.paymentItem as? CardMethod)?.card?.id == card }
        purchase.confirmButton.button!!.performClick()
        waitFor("the wallet") { call(token, "GET", "wallets").second.contains("\"id\"") }
        val wallet = Gson().fromJson(call(token, "GET", "wallets").second, Array<JsonObject>::class.java).single()
        assertEquals(card, wallet.getAsJsonObject("card").get("id").asLong)

        // The purchase shows the balance, then closes back to checkout, which pays from the new wallet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("the wallet at checkout") { checkout.findViewById<View>(R.id.ll_wallet_container)?.visibility == View.VISIBLE }
        assertEquals(wallet.get("id").asLong, pay(checkout, quote).wallet!!.id)
    }

    companion object {
        private lateinit var backend: Backend

        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = Backend.start(8765)
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
        }
    }
}
