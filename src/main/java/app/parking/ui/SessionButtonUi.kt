/*
 * Handles the loading spinners on the create-session submit and estimate buttons. setUpButtons
 * takes the current scene and runs applyLoadingState, which needs a selected duration; it calls
 * showDialog, whose trailing block puts the matching button into loading and asks the view model
 * to select the duration and check the card. clearLoadingState turns both spinners off again.
 * multiZoneSelected is raised only when the disclaimer setting is on and is lowered by either
 * showDialog callback.
 */
package app.parking.ui

import io.parking.core.R
import android.content.Context
import android.view.ViewGroup
import androidx.transition.Scene
import app.format.showDialog
import app.parking.viewmodel.CreateSessionController
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton

fun CreateSessionController.clearLoadingState(scene: Scene?) {
    val submitButton = scene?.sceneRoot
        ?.findViewById<LoadingButton?>(R.id.activity_create_session_button_submit)
    submitButton?.setLoading(false)
    val estimateButton = scene?.sceneRoot
        ?.findViewById<LoadingButton?>(R.id.activity_create_session_button_view_estimate)
    estimateButton?.setLoading(false)
}

private fun applyLoadingState(
    controller: CreateSessionController,
    scene: Scene?,
    buttonType: CreateSessionController.DurationMode?,
) {
    // Without a selected duration, the error is shown in place of the dialog, and no button
    // enters loading state.
    val duration = controller.selectedDuration ?: run {
        controller.showErrorMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
        return
    }
    val state = controller.viewModel.getViewStateLiveData().value
    val showOnContinueInRatePicker =
        state?.appSettings?.displayDisclaimer?.showOnContinueInRatePicker
    // The flag is raised only when the setting is true; both callbacks passed to showDialog lower
    // it again.
    if (showOnContinueInRatePicker == true) {
        controller.viewModel.multiZoneSelected = true
    }
    showDialog(
        controller.activity as Context,
        showOnContinueInRatePicker,
        {
            // This first callback only lowers the flag; the work happens in the trailing block.
            controller.viewModel.multiZoneSelected = false
        }
    ) {
            // A missing button type is handled like the selected duration
            val viewById = when (buttonType) {
                null, CreateSessionController.DurationMode.SELECTED_DURATION ->
                    scene?.sceneRoot?.findViewById<LoadingButton?>(R.id.activity_create_session_button_submit)
                CreateSessionController.DurationMode.MAX_DURATION ->
                    scene?.sceneRoot
                        ?.findViewById<LoadingButton?>(R.id.activity_create_session_button_view_estimate)
                else -> null
            }
            // A scene or button that cannot be found skips the spinner, but the duration is still
            // selected and the card check still runs.
            viewById?.setLoading(true)
            controller.viewModel.multiZoneSelected = false
            controller.viewModel.selectDuration(duration)
            controller.viewModel.triggerCardCheck()
        }
}

fun CreateSessionController.setUpButtons(
    buttonType: CreateSessionController.DurationMode = CreateSessionController.DurationMode.SELECTED_DURATION
) {
    // Calling setUpButtons at once starts the duration flow through applyLoadingState, and does
    // not only wire the buttons.
    val scene = Scene.getCurrentScene(binding.contentLayout)
    applyLoadingState(this, scene, buttonType)

    val imageCarousselContainer = scene?.sceneRoot
        ?.findViewById<ViewGroup?>(R.id.activity_create_session_layout_selected_zone)
    // Returning true consumes every touch on the selected-zone container, so it and its children
    // react to none.
    imageCarousselContainer?.setOnTouchListener { view, event -> true }
}
