package app.vehiclelist

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.vehicle.VehicleRepositoryTest.Companion.await
import io.parking.core.data.vehicle.VehicleRepositoryTest.Companion.repository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.StatusViews
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The account tab's Vehicles item: ControllerActivity hosts the vehicle list, which shows the account's vehicles. */
@RunWith(RobolectricTestRunner::class)
class VehicleListControllerTest {

    @Test
    fun theVehiclesKeyOpensTheListOfTheAccountsVehicles() {
        val app = RuntimeEnvironment.getApplication()
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE))
            .setToken(backend.app.openAccount("+15551230004"))
        await(repository(app).addNew("FL", "QRT5512", "Beach car", null))

        val intent = Intent(app, ControllerActivity::class.java)
            .putExtra(ControllerActivity.EXTRA_CONTROLLER_KEY, ControllerActivity.Companion.ControllerKey.VEHICLES_CONTROLLER)
        val activity = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        for (i in 0 until 300) {
            if ((list.adapter?.itemCount ?: 0) > 0) break
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)

        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("QRT5512", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.vehicle_license_plate)!!.text.toString())
        assertEquals(StatusViews.State.SUCCESS_LOAD, activity.findViewById<StatusViews>(R.id.status_views)!!.state)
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
