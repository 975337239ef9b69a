/*
 * Switches the rate section of the current content scene between its rate list, a retry panel and
 * a progress bar. showRateRefresh shows the retry panel and wires its retry button;
 * setRateSectionVisibility applies the three visibilities to views looked up under the scene root.
 */
package app.parking.ui

import io.parking.core.R
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Scene
import app.parking.viewmodel.CreateSessionController
import io.parking.core.ui.widgets.AlphaButton

// Rate list refresh handling for CreateSessionController.

fun CreateSessionController.showRateRefresh(forZone: Boolean) {
    // getCurrentScene is null if no scene has been entered on the content layout, and then every
    // lookup and listener below is skipped.
    val changeBoundsTransition = Scene.getCurrentScene(binding.contentLayout)
    setRateSectionVisibility(View.INVISIBLE, View.VISIBLE, View.GONE, changeBoundsTransition)
    changeBoundsTransition?.sceneRoot?.findViewById<AlphaButton>(R.id.rateRetryButton)?.setOnClickListener {
        // On retry the spinner replaces the retry panel, and the rates are reloaded by selecting
        // the same space or vehicle again, which must be present in the live view state.
        setRateSectionVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE, changeBoundsTransition)
        if (forZone) {
            viewModel.selectSpaceObject(viewModel.getViewStateLiveData().value!!.selectedSpace!!)
        } else {
            viewModel.selectVehicle(viewModel.getViewStateLiveData().value!!.selectedVehicle!!)
        }
    }
}

fun CreateSessionController.setRateSectionVisibility(
    layoutVisibility: Int,
    refreshVisibility: Int,
    loadingVisibility: Int,
    changeBoundsTransition: Scene?
) {
    changeBoundsTransition?.sceneRoot?.findViewById<ConstraintLayout>(R.id.rateLayout)?.visibility = layoutVisibility
    changeBoundsTransition?.sceneRoot?.findViewById<ConstraintLayout>(R.id.rateRefresh)?.visibility =
        refreshVisibility
    changeBoundsTransition?.sceneRoot?.findViewById<ProgressBar>(R.id.rateProgressBar)?.visibility =
        loadingVisibility
}
