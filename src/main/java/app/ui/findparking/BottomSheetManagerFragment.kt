package app.ui.findparking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.parking.core.R
import ui.base.BaseController
import javax.inject.Inject

/**
 * The nearby-zones sheet over the map: a bottom sheet that holds [NearbyZonesFragment] under the
 * location, action and parking/EV buttons that the map screen looks up in this view. The sheet's
 * state is the shared view model's nearby-sheet state ([FindParkingSharedViewModel.nearbySheetStateLive]):
 * the sheet follows it, and a drag that settles sets it.
 */
class BottomSheetManagerFragment : BaseController() {

    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    override val controllerName: String = "find_parking_nearby_zones_sheet"

    private lateinit var behavior: BottomSheetBehavior<View>

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                findParkingViewModel.setNearbySheetState(newState)
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_manager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        behavior = BottomSheetBehavior.from<View>(view.findViewById<View>(R.id.nearby_zones_sheet)!!).apply {
            isFitToContents = false
            addBottomSheetCallback(sheetCallback)
        }
        findParkingViewModel.nearbySheetStateLive.observe(viewLifecycleOwner) { state ->
            if (state != null && state != behavior.state) behavior.state = state
        }
        if (childFragmentManager.findFragmentById(R.id.nearby_zones_container) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.nearby_zones_container, NearbyZonesFragment())
                .commitNow()
        }
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED)
    }
}
