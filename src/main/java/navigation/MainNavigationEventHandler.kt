package navigation

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentManager
import app.ui.findparking.FindParkingBottomSheet
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import javax.inject.Inject
import ui.countryselect.CountrySelectController

/** Navigation between the app's activities, and the screens any of them opens. */
class MainNavigationEventHandler @Inject constructor(
    private val tokenRepository: TokenRepository
) {

    /**
     * A signed-in user goes to the tab shell, anyone else to onboarding; the calling activity
     * finishes, so back does not return to it.
     */
    fun openMain(activity: Activity) {
        val intent = if (tokenRepository.authenticated()) {
            Intent(activity, PagerActivity::class.java)
        } else {
            Intent(activity, OnBoardingActivity::class.java)
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /** The legal documents are accepted: the app goes on as it starts. */
    fun onDocumentsAccepted(activity: Activity) = openMain(activity)

    /**
     * The tab shell found no one signed in (the session ended while the app was away): the app
     * goes on as it starts, to onboarding.
     */
    fun onNavigationRequested(activity: Activity) = openMain(activity)

    /**
     * Opens the country picker over [target], which hears of the chosen country; [target]'s view
     * stays under the picker, so it can show the country at once.
     */
    fun navigateToCountrySelect(router: Router, target: Controller, iso: String) {
        router.pushController(
            RouterTransaction.with(CountrySelectController.newInstance(iso, target))
                .pushChangeHandler(VerticalChangeHandler(false))
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    /**
     * The selected zone's sheet over the find-parking map. Its screen (ZoneDetailFragment, C3) is
     * not in the build yet (README), so nothing opens for now.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showZoneDetailsBottomSheet(fragmentManager: FragmentManager, container: View) = Unit

    /** The selected place's (POI's) sheet, in [container] over the find-parking map. */
    fun showPoiDetailsBottomSheet(fragmentManager: FragmentManager, container: View) {
        fragmentManager.beginTransaction()
            .replace(container.id, FindParkingBottomSheet(), "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .commit()
    }

    /** The sheet listing the zones under a tap: no screen for it is in the tree, so nothing opens. */
    @Suppress("UNUSED_PARAMETER")
    fun showOverlappingZonesBottomSheet(fragmentManager: FragmentManager, container: View) = Unit

    /** A screen's request to open another screen. */
    sealed class Event {
        /** The vehicle screen: the vehicle [vehicleId] to edit, or a new one when it is null. */
        data class VehicleDetails(val vehicleId: Long?, val autoReloadEnabled: Boolean) : Event()
    }

    /**
     * Opens the screen that [selectedVehicleEvent] asks for on [navController]. The vehicle screen
     * (vehicle/VehicleEditFragment.kt) is not in the build yet (README), so nothing opens for now.
     */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navController: Router, selectedVehicleEvent: Event) = Unit
}
