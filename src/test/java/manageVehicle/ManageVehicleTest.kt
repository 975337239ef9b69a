/*
 * Drives the vehicle list and ManageVehicleController inside a real ControllerActivity under
 * Robolectric, against a local backend on port 8765 that the class shares. Each test saves a fresh
 * account's token in the "parking" preferences before the activity starts. It then reaches the
 * Conductor router by reflection and waits on the router's top controller after every navigation.
 * Form input goes through view-model actions and Compose taps. Results are checked on the toast,
 * on the list's rows and through the repository helper of VehicleRepositoryTest.
 */
package manageVehicle

import android.content.Context
import android.content.Intent
import android.view.View
import app.vehiclelist.VehicleListController
import backend.Backend
import com.bluelinelabs.conductor.Router
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import testing.await
import testing.tapCompose
import io.parking.core.data.vehicle.VehicleRepositoryTest.Companion.repository
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.top
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import jurisdiction.JurisdictionPickerFragment
import jurisdiction.JurisdictionSelection
import navigation.MainNavigationEventHandler
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Adding and deleting a vehicle on the screen the vehicle list opens, as the backend stores them. */
@RunWith(RobolectricTestRunner::class)
class ManageVehicleTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /**
     * router is a private field of ControllerActivity, so it is read by reflection with access
     * forced open.
     */
    private fun router(activity: ControllerActivity): Router =
        ControllerActivity::class.java.getDeclaredField("router").let { it.isAccessible = true; it.get(activity) as Router }

    /** The vehicle list's add button: it asks its navigation for the vehicle screen. */
    private fun openAddScreen(phone: String): Pair<Router, ManageVehicleController> {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        // The token is stored before the activity is built, so the screens start signed in as this
        // account.
        TokenRepository(prefs).setToken(backend.app.openAccount(phone))
        // The CONTROLLER_KEY extra makes the vehicle list the activity's first controller, and
        // setup() runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(
            ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerKey.VEHICLES_CONTROLLER)
        ).setup().get()
        val router = router(activity)
        val list = top(router) as VehicleListController
        // This calls the list's navigation handler directly instead of tapping the button; the
        // push completes later, hence the wait.
        list.navigationHandler.navigate(router, MainNavigationEventHandler.Event.VehicleDetails(null, false))
        waitFor("the add screen") { onTop(router, ManageVehicleController::class.java) }
        return router to top(router) as ManageVehicleController
    }

    @Test
    fun aVehicleAddedInThePickedStateShowsInTheListUntilItsRemoveButtonDeletesIt() {
        val (router, screen) = openAddScreen("+12015550871")
        // The list stays at the bottom of the back stack, so its rows can still be checked after
        // the screens above it close.
        val list = router.backstack.first().controller as VehicleListController

        // Fields are filled through view-model actions rather than typed into views.
        screen.viewModel.dispatch(ManageVehicleAction.LicensePlateNumberChanged("KPL2231"))
        screen.viewModel.dispatch(ManageVehicleAction.NicknameChanged("Hatchback"))
        tapCompose(screen, "State or province")
        waitFor("the picker") { onTop(router, JurisdictionPickerFragment::class.java) }
        // Tapping a row of the picker closes it and hands the choice back to the vehicle screen.
        tapCompose(top(router), "Ontario")
        waitFor("back on the vehicle") { onTop(router, ManageVehicleController::class.java) }
        assertEquals(JurisdictionSelection("Ontario", "ON", "CA"), screen.viewModel.uiState.value.jurisdictionSelection)
        tapCompose(screen, "Save")

        waitFor("back on the list") { onTop(router, VehicleListController::class.java) }
        assertEquals("Vehicle saved.", ShadowToast.getTextOfLatestToast())
        // The stored vehicles are checked through VehicleRepositoryTest's repository rather than
        // through the screens.
        val stored = await(repository(RuntimeEnvironment.getApplication()).getAll()).data!!
        assertEquals(listOf("KPL2231"), stored.map { it.licensePlateNumber })
        assertEquals("Hatchback", stored[0].nickname)
        assertEquals("Ontario", stored[0].jurisdiction.name)
        // The row is polled for, as the list may show it some time after the return.
        waitFor("the vehicle in the list") { row(list, "KPL2231") != null }

        row(list, "KPL2231")!!.performClick()
        waitFor("the stored vehicle") { onTop(router, ManageVehicleController::class.java) }
        val edit = top(router) as ManageVehicleController
        // This waits until the stored vehicle has loaded into the screen, so the remove applies to
        // it.
        waitFor("its plate") { edit.viewModel.uiState.value.licensePlateNumber == "KPL2231" }
        tapCompose(edit, "Remove vehicle")

        // Both conditions must hold: the list is on top and its row is gone.
        waitFor("back on the list, empty") { onTop(router, VehicleListController::class.java) && row(list, "KPL2231") == null }
        assertEquals("Vehicle removed.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), await(repository(RuntimeEnvironment.getApplication()).getAll()).data!!.map { it.licensePlateNumber })
    }

    /** A stored vehicle of a whole country (no state or province), opened from the list and saved, keeps its country. */
    @Test
    fun aWholeCountryVehicleEditedFromTheListIsSavedWithItsCountry() {
        val app = RuntimeEnvironment.getApplication()
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(backend.app.openAccount("+12015550873"))
        // The vehicle is added straight through the repository with country code US and no region,
        // and the stored jurisdiction reads "United States".
        assertEquals("United States", await(repository(app).addNew("US", "KPL2232", "Van", null)).data!!.jurisdiction.name)
        val activity = Robolectric.buildActivity(ControllerActivity::class.java,
            Intent(app, ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.VEHICLES_CONTROLLER)).setup().get()
        val router = router(activity)
        val list = top(router) as VehicleListController
        waitFor("the vehicle in the list") { row(list, "KPL2232") != null }

        row(list, "KPL2232")!!.performClick()
        waitFor("the stored vehicle") { onTop(router, ManageVehicleController::class.java) }
        val edit = top(router) as ManageVehicleController
        waitFor("its plate") { edit.viewModel.uiState.value.licensePlateNumber == "KPL2232" }
        edit.viewModel.dispatch(ManageVehicleAction.NicknameChanged("Work van"))
        tapCompose(edit, "Save")

        waitFor("back on the list") { onTop(router, VehicleListController::class.java) }
        assertEquals("Vehicle saved.", ShadowToast.getTextOfLatestToast())
        // single() shows that the save updated the vehicle instead of adding a second one.
        val stored = await(repository(app).getAll()).data!!.single()
        assertEquals("Work van", stored.nickname)
        assertEquals("United States", stored.jurisdiction.name)
    }

    /** The list's row whose description names [plate], if it shows one. */
    private fun row(list: VehicleListController, plate: String): View? {
        val found = ArrayList<View>()
        // This matches views whose content description contains plate; a controller with no view
        // yet finds nothing.
        list.view?.findViewsWithText(found, plate, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Only a row on screen counts, so a hidden leftover view reads as absent.
        return found.firstOrNull { it.isShown }
    }

    @Test
    fun saveWithoutPlateOrJurisdictionStaysOnTheScreenAndStoresNothing() {
        val (router, screen) = openAddScreen("+12015550872")

        // Save is dispatched with every field still empty.
        screen.viewModel.dispatch(ManageVehicleAction.Save)

        // The state is read straight after the dispatch, with no wait, so the validation shows at
        // once.
        val state = screen.viewModel.uiState.value
        assertEquals(R.string.common_licensePlateNumberEmptyError, state.validationError)
        assertTrue(state.jurisdictionMissing)
        assertTrue(onTop(router, ManageVehicleController::class.java))
        assertEquals(emptyList<String>(), await(repository(RuntimeEnvironment.getApplication()).getAll()).data!!.map { it.licensePlateNumber })
    }
}
