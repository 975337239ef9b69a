package testing

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.account.overview.AccountFragment
import backend.Backend
import com.bluelinelabs.conductor.Router
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** An account opened on the backend stand-in, signed in on the app with its token. */
fun signIn(backend: Backend, phone: String): String = backend.app.openAccount(phone).also {
    TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(it)
}

/** [method] on the backend's [path] for [token], as another device would: status and body. */
fun call(token: String, method: String, path: String, json: String? = null): Pair<Int, String> {
    val connection = URL("http://127.0.0.1:8765/$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Authorization", "Bearer $token")
    if (json != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
    }
    val status = connection.responseCode
    return status to (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
}

/** A card saved on the account: its body as the backend answers. */
fun addCard(token: String, number: String, zip: String = "90210") = call(token, "POST", "cards",
    """{"number":"$number","cvv":"123","expMonth":"10","expYear":"2031","zipCode":"$zip","postalCode":"$zip"}""")

fun router(activity: ControllerActivity): Router =
    ControllerActivity::class.java.getDeclaredField("router").let { it.isAccessible = true; it.get(activity) as Router }

/** Lays the view out on a phone's screen, so its lists bind their rows. */
fun layOut(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
}

/** The tab shell's account tab, swiped to as a user reaches it (its last page): its fragment, once the pages are set up. */
fun accountTab(pager: PagerActivity): AccountFragment? {
    val pages = pager.findViewById<ViewPager2>(R.id.view_pager)!!
    pages.adapter?.let { pages.setCurrentItem(it.itemCount - 1, false) }
    layOut(pager.window.decorView)
    return pager.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().firstOrNull()
}

/** The payment methods list, reached from the start of the tab shell: the account tab's Payment item. */
fun paymentMethodsFromAccountTab(): ControllerActivity {
    val pager = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
    var account: AccountFragment? = null
    waitFor("the account tab") {
        account = accountTab(pager)
        (account?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) >= 6
    }
    val menu = account!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
    menu.scrollToPosition(3)
    menu.measure(0, 0)
    menu.layout(0, 0, 1000, 1000)
    val payment = menu.findViewHolderForAdapterPosition(3)!!.itemView
    assertEquals(listOf("Payment"), visibleTexts(payment))
    payment.performClick()
    return Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()
}
