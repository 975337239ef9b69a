/*
 * Builds CardViewModel by hand from the app's own network, data and HTTP modules and drives it as
 * the card screens would. The view model points at a local backend on port 8765 that the whole
 * class shares. Before each test a fresh account is opened by phone and its token is saved in the
 * "parking" preferences, which the authorization interceptor reads through its own
 * TokenRepository. Every add first fetches a device session through the view model, and each
 * result is checked both on the returned resource and by listing cards through the same
 * CardRepository. The PayPal test links the account with a raw HTTP call and unlinks it through
 * EditPaypalViewModel.
 */
package io.parking.core.ui.scenes.payments.card

import android.content.Context
import androidx.lifecycle.LiveData
import app.account.paypal.EditPaypalViewModel
import backend.Backend
import component.SessionsBindings
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.WalletRepository
import io.reactivex.schedulers.Schedulers
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule
import java.util.Calendar
import testing.await
import testing.awaitValue

/** Adding, refusing, editing and deleting cards, and unlinking PayPal, through the view models on the app's modules, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardViewModelTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    private lateinit var cards: CardRepository
    private lateinit var users: UserRepository
    private lateinit var sessions: SessionRepository
    private lateinit var wallets: WalletRepository
    private lateinit var viewModel: CardViewModel

    /** Two digits of next year, as the expiry field takes it. */
    private val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100

    @Before
    fun signIn() {
        token = backend.app.openAccount("+15550142")
        val data = DataModule()
        val preferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
        TokenRepository(preferences).setToken(token)
        val network = NetworkModule()
        val http = HttpClientModule()
        // The interceptors are built over the same "parking" preferences that the token was just
        // written to, so requests go out for this test's account.
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(TokenRepository(preferences)),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        val pciTokens = PCITokenRepository()
        // Trampoline runs io work on the calling thread instead of a pool, and only
        // SessionRepository gets this pool.
        val pool = SchedulerPool(io = Schedulers.trampoline())
        cards = CardRepository(network.cardService(retrofit))
        users = UserRepository(network.userService(retrofit), data.userDao(data.parkingDb(context)), TokenRepository(preferences), SchedulerPool())
        sessions = SessionRepository(SessionsBindings.sessionService(retrofit), pool)
        wallets = WalletRepository(network.walletService(retrofit))
        viewModel = CardViewModel(
            cards,
            ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())),
            AppPreferences(context),
            users,
            pciTokens,
            PCIPaymentRepository(network.paymentTokenService(retrofit), pciTokens),
            sessions,
            wallets
        )
    }

    /** The device session the screen collects before adding a card: the account's PCI key. */
    private fun deviceSession(): String {
        // The key request is started here, and authAccountKeyData is read only after that.
        viewModel.getAuthAccountKey(context)
        return awaitValue(viewModel.authAccountKeyData)
    }

    @Test
    fun aValidCardIsAddedAndListedWithItsBrandAndLastFourDigitsOnly() {
        val added = await(viewModel.addCard("4111111111111111", 123, 4, nextYear, null, "90210", "Work", deviceSession(), false))

        assertEquals(Status.SUCCESS, added.status)
        val card = added.data!!
        assertEquals("visa", card.type)
        assertEquals("1111", card.tail)
        assertEquals(4, card.month)
        // The server returns the full year, so if nextYear is 42 the card reads 2042.
        assertEquals(2000 + nextYear, card.year)
        assertEquals("90210", card.postalCode)
        assertEquals("Work", card.name)
        // The first card of an account is its default.
        assertTrue(card.isDefault)
        // Listing returns a one-element list equal to the card that the add returned.
        assertEquals(listOf(card), await(cards.getAll(true)).data)
    }

    @Test
    fun theServerRefusesABadNumberAnExpiredCardAndACvvOfTheWrongLength() {
        val session = deviceSession()
        // One digit off: the Luhn check fails.
        assertEquals(400, await(viewModel.addCard("4111111111111112", 123, 4, nextYear, null, "90210", null, session, false)).error!!.code)
        // Month 1 of year 20 is the expired case that the test name calls for.
        assertEquals(400, await(viewModel.addCard("5555555555554444", 123, 1, 20, null, "90210", null, session, false)).error!!.code)
        // American Express takes four digits.
        assertEquals(400, await(viewModel.addCard("378282246310005", 123, 4, nextYear, null, "90210", null, session, false)).error!!.code)
        assertEquals(Status.SUCCESS, await(viewModel.addCard("378282246310005", 1234, 4, nextYear, null, "90210", null, session, false)).status)
        // Only the add with a four-digit CVV succeeded, so the three refusals stored nothing.
        assertEquals(1, await(cards.getAll(true)).data!!.size)
    }

    @Test
    fun anEditChangesExpiryPostalCodeAndNicknameAndADeleteRemovesTheCard() {
        val card = await(viewModel.addCard("5555555555554444", 321, 4, nextYear, null, "90210", null, deviceSession(), false)).data!!
        // The cardResource and the edit below work on the card with this id.
        viewModel.setCardId(card.id)
        assertEquals(card, await(viewModel.cardResource).data)

        val edited = await(viewModel.updateCard(11, nextYear + 1, null, "10001", "Personal", true))
        assertEquals(Status.SUCCESS, edited.status)
        assertEquals(11, edited.data!!.month)
        // The year was sent as nextYear + 1 and is stored as a full year: 42 gives 43, which reads
        // back as 2043.
        assertEquals(2001 + nextYear, edited.data!!.year)
        assertEquals("10001", edited.data!!.postalCode)
        assertEquals("Personal", edited.data!!.name)
        // An edit to a past month is refused.
        assertEquals(400, await(viewModel.updateCard(1, 20, null, "10001", "Personal", true)).error!!.code)

        // No open session and no wallet reloads from the card: it may go.
        assertTrue(await(viewModel.sessions).data!!.none { it.endTime == null })
        // Both lists are read from the same view model that then deletes, so the delete runs with
        // no open session and no wallet reload on this card.
        assertTrue(await(viewModel.wallets).data!!.none { it.reload?.id == card.id })
        assertEquals(Status.SUCCESS, await(viewModel.deleteCard(card.id)).status)
        assertEquals(emptyList<Any>(), await(cards.getAll(true)).data)
        // A second delete of the same id finds nothing, and the server answers 404.
        assertEquals(404, await(viewModel.deleteCard(card.id)).error!!.code)
    }

    @Test
    fun aLinkedPayPalShowsOnTheUserAndIsUnlinked() {
        assertNull(await(users.load()).data!!.paypalId)
        // PayPal's sign-in flow links the account on the server.
        val linked = OkHttpClient().newCall(
            Request.Builder().url(backend.url() + "users/me/paypal").header("Authorization", "Bearer $token")
                .post("{}".toRequestBody()).build()
        ).execute().use { it.code }
        assertEquals(200, linked)
        assertNotNull(await(users.load()).data!!.paypalId)

        // The view model is built on the same user, session and wallet repositories, so it sees
        // the link just made.
        val paypal = EditPaypalViewModel(users, sessions, wallets)
        assertEquals(Status.SUCCESS, await(paypal.getWallets()).status)
        assertEquals(false, paypal.isPaypalChecked())
        assertEquals(Status.SUCCESS, await(paypal.deletePaypal()).status)
        assertNull(await(users.load()).data!!.paypalId)
        // When the account is unlinked twice, nothing is linked the second time and the server
        // answers 404.
        assertEquals(404, await(paypal.deletePaypal()).error!!.code)
    }

    /**
     * One backend on port 8765 serves the whole class; it starts before the first test and stops
     * after the last.
     */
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
