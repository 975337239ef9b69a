package app.account.overview

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The account tab: its menu as the config shapes it, and the screens its items open. */
@RunWith(RobolectricTestRunner::class)
class AccountTabTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @Before
    fun signIn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        TokenRepository(prefs).setToken(backend.app.openAccount("+15550100"))
    }

    /** Shows the account tab; [remoteValues], when given, are the config values it reads. */
    private fun showAccountTab(remoteValues: Map<String, Any>? = null): Pair<AppCompatActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, AccountFragment())
            .commitNow()
        // The config load is on its way; the values are read when its answer reaches the screen.
        remoteValues?.let { FirebaseRemoteConfig.getInstance().setDefaultsAsync(it) }
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS) }
        return activity to activity.findViewById<RecyclerView>(R.id.recycler_view)!!
    }

    private fun titles(recycler: RecyclerView): List<String> =
        (recycler.adapter as HomeMenuAdapter).menuItems.map { it.title }

    private fun row(recycler: RecyclerView, position: Int): RecyclerView.ViewHolder {
        recycler.scrollToPosition(position)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun theMenuShowsTheDateHeaderAndTheFiveItemsOfTheDefaultConfig() {
        val (_, recycler) = showAccountTab()

        assertEquals(listOf("Account", "Parking history", "Payment", "Vehicles", "Support"), titles(recycler))
        assertEquals(6, recycler.adapter!!.itemCount)
        assertEquals("Welcome back", row(recycler, 0).itemView.findViewById<TextView>(R.id.two_text_subtitle_text)!!.text)
        assertEquals("Vehicles", row(recycler, 4).itemView.findViewById<TextView>(R.id.caption_text)!!.text)
    }

    @Test
    fun gatedParkingLicencePlateAndEvChargingGoAfterVehiclesAndCurbsideSosLastWhenTheConfigEnablesThem() {
        val flags = """{"gated_parking_enabled":true,"licence_plate_entry_enabled":true,"ev_charging_enabled":true,"curbside_sos_enabled":true}"""
        val (_, recycler) = showAccountTab(mapOf("feature_flags" to flags))

        assertEquals(
            listOf("Account", "Parking history", "Payment", "Vehicles", "Gated parking", "Licence plate entry",
                "EV charging", "Support", "Curbside SOS"),
            titles(recycler)
        )
    }

    @Test
    fun anItemOpensItsScreenInControllerActivity() {
        val (activity, recycler) = showAccountTab()

        row(recycler, 4).itemView.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity::class.java.name, started.component!!.className)
        assertEquals(ControllerKey.VEHICLES_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
    }
}
