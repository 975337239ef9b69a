package app.ui.findparking

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import extensions.addTo
import io.parking.core.R
import ui.base.BaseController
import javax.inject.Inject

/**
 * The sheet of the zones under a tap on the map (a pin, or the pins of a cluster at close zoom):
 * FeatureSelectionHandler filters them into [FindParkingSharedViewModel.filteredZonesLive], and
 * they are listed in the nearby list's rows; a row opens its zone's sheet, as a row of the nearby
 * list does. The sheet's state is the shared view model's overlappingSheetStateLive, which a tap and a pan of
 * the map set; hidden, it hands the screen back to the nearby-zones sheet.
 */
class OverlappingZonesFragment : BaseController() {

    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    override val controllerName: String = "find_parking_overlapping_zones_sheet"

    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var zonesViewAdapter: ZonesViewAdapter

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING) return
            findParkingViewModel.setOverlappingSheetState(newState)
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                parentFragmentManager.beginTransaction().remove(this@OverlappingZonesFragment).commit()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        zonesViewAdapter = ZonesViewAdapter(findParkingViewModel.getDefaultSearchText(activity as Context))
        disposables.addTo(zonesViewAdapter.observable.subscribe { zone ->
            findParkingViewModel.openZoneDetails(zone.id)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.overlapping_zones_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.overlapping_zones_list)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = zonesViewAdapter
        }
        behavior = BottomSheetBehavior.from<View>(list).apply {
            isHideable = true
            isFitToContents = false
            halfExpandedRatio = 0.385f
            state = findParkingViewModel.overlappingSheetStateLive.value ?: BottomSheetBehavior.STATE_HALF_EXPANDED
            addBottomSheetCallback(sheetCallback)
        }
        findParkingViewModel.overlappingSheetStateLive.observe(viewLifecycleOwner) { state ->
            if (state != null && state != behavior.state) behavior.state = state
        }
        findParkingViewModel.filteredZonesLive.observe(viewLifecycleOwner) { resource ->
            resource?.data?.let { zonesViewAdapter.setZones(it) }
        }
    }
}
