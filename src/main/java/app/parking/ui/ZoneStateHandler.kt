/*
 * Reacts to a zone state change: it shows the loader on the current scene, ends the flow on a
 * closed zone, and otherwise starts the zone check if it has not run yet.
 */
package app.parking.ui

import androidx.transition.Scene
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import io.parking.core.ui.widgets.LoaderBar

object ZoneStateHandler {

    @JvmStatic
    fun handleZoneState(controller: CreateSessionController, state: ParkingViewModel.ViewState) {
        (Scene.getCurrentScene(controller.binding.contentLayout))?.sceneRoot
            ?.findViewById<LoaderBar>(2131362561)?.show()
        when {
            ParkingViewModel.ViewState.Type.ZONE_IS_CLOSED.equals(state.error) -> {
                // After a user-picked zone the activity closes; otherwise triggerDone is called on
                // the view model.
                if (controller.viewModel.hasUserPickedZone()) {
                    controller.activity?.finish()
                }
                else controller.viewModel.triggerDone()
                return
            }
        }
        // The check does not run after a closed-zone result. It needs a selected zone and throws
        // without one.
        if (!state.checkedZoneAvailability) {
            controller.viewModel.selectZoneByObject(state.selectedZone!!)
        }
    }
}
