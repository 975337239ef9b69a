/*
 * Checks CardListViewModel against a Backend started once for the class. After the account's token
 * is stored, the app's client and Retrofit are built from its modules, and the card, user and
 * wallet repositories and a CardViewModel are made on them. Two cards are added through
 * CardViewModel with the auth account key it fetches first, and PayPal is linked by a direct
 * request. The list view model then loads cards, wallets and the user, and its state is polled
 * until all three have data before the checks run.
 */
package app.payments.view

import android.content.Context
import android.os.Looper
import backend.Backend
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.scenes.payments.card.CardViewModel
import testing.await
import testing.awaitValue
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import component.SessionsBindings
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The payment methods list's view model: the signed-in user's cards, wallets and PayPal from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardListViewModelTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheSignedInUsersCardsWalletsAndPayPal() {
        val token = backend.app.openAccount("+15550177")
        val preferences = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
        // The token goes in the "parking" preferences that each TokenRepository below reads.
        TokenRepository(preferences).setToken(token)
        val network = NetworkModule()
        val http = HttpClientModule()
        val data = DataModule()
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(TokenRepository(preferences)),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        // Every repository uses the same Retrofit, so all requests carry the stored token.
        val cards = CardRepository(network.cardService(retrofit))
        val users = UserRepository(network.userService(retrofit), data.userDao(data.parkingDb(context)), TokenRepository(preferences), SchedulerPool())
        val wallets = WalletRepository(network.walletService(retrofit))
        // The same PCITokenRepository instance goes both to CardViewModel and to
        // PCIPaymentRepository.
        val pciTokens = PCITokenRepository()
        val cardViewModel = CardViewModel(
            cards,
            ConfigRepository(SchedulerPool(), FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())),
            AppPreferences(context),
            users,
            pciTokens,
            PCIPaymentRepository(network.paymentTokenService(retrofit), pciTokens),
            SessionRepository(SessionsBindings.sessionService(retrofit), SchedulerPool(io = Schedulers.trampoline())),
            wallets
        )
        // Two cards added as the add-card screen adds them, and PayPal linked as its sign-in flow does.
        val nextYear = (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100
        // The account key is fetched and awaited first, because each addCard takes it as an
        // argument.
        cardViewModel.getAuthAccountKey(context)
        val session = awaitValue(cardViewModel.authAccountKeyData)
        // Each call gives the card number, CVV, month, two-digit year and zip; the remaining
        // arguments are null or false. Both calls must report SUCCESS.
        assertEquals(Status.SUCCESS, await(cardViewModel.addCard("4111111111111111", 123, 4, nextYear, null, "90210", null, session, false)).status)
        assertEquals(Status.SUCCESS, await(cardViewModel.addCard("5555555555554444", 456, 9, nextYear, null, "90210", null, session, false)).status)
        // PayPal is linked with an empty JSON body sent straight to the backend, and the response
        // is closed unread.
        OkHttpClient().newCall(
            Request.Builder().url(backend.url() + "users/me/paypal").header("Authorization", "Bearer $token")
                .post("{}".toRequestBody()).build()
        ).execute().close()

        val viewModel = CardListViewModel(cards, wallets, users)
        // Observing keeps the state LiveData active so its value follows the loads.
        viewModel.state.observeForever { }
        viewModel.loadCards()
        viewModel.loadWallets()
        viewModel.loadUser()
        // Up to 500 rounds of advancing the main looper by 10 ms and sleeping 2 ms give the
        // network threads time. The loop stops once cards, wallets and user are all present and
        // out of LOADING; otherwise the checks below run anyway after the last round.
        for (i in 0 until 500) {
            val state = viewModel.state.value!!
            if (listOf(state.cards, state.wallets, state.user).all { it != null && it.status != Status.LOADING }) break
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }

        val state = viewModel.state.value!!
        // Cards come back in the order they were added: tails 1111 then 4444, typed visa then
        // mastercard.
        assertEquals(listOf("1111", "4444"), state.cards!!.data!!.map { it.tail })
        assertEquals(listOf("visa", "mastercard"), state.cards.data!!.map { it.type })
        // No wallet was added, so the wallet list is empty rather than null.
        assertEquals(emptyList<Any>(), state.wallets!!.data)
        // The PayPal id is present only because of the link request made above.
        assertNotNull(state.user!!.data!!.paypalId)
    }

    /**
     * One Backend serves the test, started before it and stopped after it.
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
