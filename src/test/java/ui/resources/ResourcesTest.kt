package ui.resources

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Parking resources (F4): the config's link groups, each under its header; a link opens in the browser. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @Test
    fun theLinkGroupsShowUnderTheirHeadersAndALinkOpensItsUrl() {
        val app = RuntimeEnvironment.getApplication()
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(backend.app.openAccount("+12015550401"))
        val links = """[{"header":"City","links":[{"title":"Parking rules","url":"https://city.example/rules"},""" +
            """{"title":"Tow lots","url":"https://city.example/tow"}]},{"header":"Transit","links":[{"title":"Bus map","url":"https://bus.example/map"}]}]"""
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("in_app_links_json" to links))
        val activity = Robolectric.buildActivity(
            ControllerActivity::class.java,
            Intent(app, ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.RESOURCES_CONTROLLER)
        ).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)!!

        // A link row is as tall as the list, so each row is scrolled to.
        fun row(position: Int): android.view.View {
            list.scrollToPosition(position)
            list.measure(0, 0)
            list.layout(0, 0, 1000, 1000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun text(row: android.view.View): String =
            ((row as? TextView) ?: row.findViewById<TextView>(R.id.caption_text)!!).text.toString()
        fun rows(): List<String> = (0 until (list.adapter?.itemCount ?: 0)).map { text(row(it)) }

        try {
            waitFor("the links") { rows().size == 5 }
        } catch (e: AssertionError) {
            throw AssertionError("rows: " + rows() + ", items: " + list.adapter?.itemCount, e)
        }
        assertEquals(listOf("City", "Parking rules", "Tow lots", "Transit", "Bus map"), rows())

        row(2).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://city.example/tow", opened.dataString)
    }
}
