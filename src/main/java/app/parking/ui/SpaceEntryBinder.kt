/*
 * Drives the space entry scene, where the user types or picks a parking space. showSpaceEntry
 * either enters the scene with a transition when the state asks for a scene change, or, when a new
 * page of spaces has loaded, passes it to the existing SpacePicker and reports a load error if no
 * page was found. On entry the editable space field and its submit keys are wired, the enter
 * action fills the zone labels and stores the status and error labels, and at transition end the
 * picker receives its spaces and listeners. Submission trims the number, logs an analytics event
 * and hands the space to the view model.
 */
package app.parking.ui

import io.parking.core.R
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import app.format.announceWithDebounce
import app.format.isLandscape
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel.ViewState
import extensions.goToScene
import extensions.showKeyboard
import io.parking.core.ui.widgets.picker.space.SpacePicker
import messages.UiMessage
import events.EventParams
import ui.parkingsession.setupClickListeners
import ui.parkingsession.setupZoneNumber

// Space entry scene logic for CreateSessionController.

fun CreateSessionController.submitSpaceNumber(zoneNumber: String?) {
    // Leading zeros are stripped and an empty result becomes "0", so "007" submits "7" and "000"
    // submits "0".
    val space: String = zoneLabel?.text.toString().trimStart('0').ifEmpty { "0" }
    analytics.logEvent("create_session_space",
        EventParams.of("zone_number" to zoneNumber, "space_number" to space)
    )
    viewModel.selectSpace(space)
}

private fun CreateSessionController.setupAlphanumericSpaceZone(viewState: ViewState, enterScene: Scene) {
    enterScene.sceneRoot.findViewById<EditText?>(R.id.zoneLabel)?.also {
        it.setText(viewModel.spaceDisplayName)
        // Alphanumeric spaces get text input. Any other case, including a missing zone or missing
        // settings, gets number input.
        val isAlpha = viewState.selectedZone?.settings?.alphaNumericSpacesEnabled == true
        it.inputType = if (isAlpha) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_NUMBER
        it.addTextChangedListener(getEntryWatcher())
        it.setTextIsSelectable(false)
        it.visibility = View.VISIBLE

        // The soft keyboard opens automatically only in portrait.
        if (!it.context.isLandscape()) {
            it.showKeyboard()
        }
        // Replays the stored space number after a short delay.
        val handler = Handler(Looper.getMainLooper())
        // The runnable fires after 1000 ms on the main looper and does nothing when the stored
        // name is empty.
        handler.postDelayed({
            if (viewModel.spaceDisplayName.isNotEmpty()) {
                onZoneTextChanged(viewModel.spaceDisplayName)
            }
        }, 1000)
        // The cursor is kept at the end of the text, both now and on every tap.
        it.setSelection(it.text.length)

        it.setOnClickListener { _ ->
            it.setSelection(it.text.length)
        }
    }

    // zoneLabel is stored on the controller so that submitSpaceNumber reads the same field these
    // listeners are attached to.
    zoneLabel = enterScene.sceneRoot.findViewById(R.id.zoneLabel)

    zoneLabel?.setOnKeyListener(
        View.OnKeyListener { _, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                submitSpaceNumber(zoneNumber = viewState.selectedZone?.number)
                return@OnKeyListener true
            }
            return@OnKeyListener false
        }
    )
    // IME Done hides the keyboard and submits. Other actions return false so default handling
    // continues.
    zoneLabel?.setOnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            zoneLabel?.requestFocus()
            hideKeyboard()
            submitSpaceNumber(zoneNumber = viewState.selectedZone?.number)
            true
        } else {
            false
        }
    }
}

private fun CreateSessionController.setupSpaceEntry(
    viewState: ViewState,
    enterScene: Scene
) {
    enterScene.setEnterAction {
        populateSpaceEntryScene(enterScene, viewState)
    }

    // The picker is wired only in the end callback, while the space field and click listeners
    // below are set right after goToScene is called.
    goToScene(enterScene, activity, R.transition.change_bounds_fade, object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            val spacePicker: SpacePicker? = enterScene.sceneRoot.findViewById<SpacePicker?>(R.id.space_picker)
            // Items are set only when both the picker and the space list exist. The two listeners
            // are set regardless, and setZoneEntryListener may receive null.
            if (spacePicker != null && viewState.spaces != null) {
                spacePicker.setItems(viewState.spaces!!)
            }
            spacePicker?.setListener(spacePickerListener)
            setZoneEntryListener(spacePicker)
            setupZoneNumber(this@setupSpaceEntry, viewState.selectedZone!!, enterScene)
        }
    })

    setupAlphanumericSpaceZone(viewState, enterScene)
    setupClickListeners(this, enterScene)
}

private fun CreateSessionController.populateSpaceEntryScene(
    enterScene: Scene,
    viewState: ViewState
) {
    // If the zone was not picked by the user, the zone header becomes a focusable, announced label
    // whose click forwards to the zone number label. Otherwise the notification icon, which must
    // exist, is hidden.
    if (!viewModel.hasUserPickedZone()) {
        val currentZoneNumberLabel = enterScene.sceneRoot.findViewById<TextView>(R.id.zoneNumberLabel)
        val enterLabel = enterScene.sceneRoot.findViewById<LinearLayout>(R.id.enterZoneLabel)
        enterLabel?.let(::announceWithDebounce)
        enterLabel?.isFocusable = true
        enterLabel?.setOnClickListener {
            currentZoneNumberLabel?.performClick()
        }
        enterLabel?.contentDescription = resources?.let {
            val descriptionValue = getZoneTitle(viewState)
            it.getString(R.string.lbl_zone_entry_statement, descriptionValue, viewState.selectedZone?.number)
        }
        currentZoneNumberLabel?.text = viewState.selectedZone?.number
        currentZoneNumberLabel?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val currentZoneNameLabel = enterScene.sceneRoot.findViewById<TextView>(R.id.zoneNameLabel)
        // The formatted header is only a fallback, because the selected zone's own name is shown
        // whenever it is non-null.
        currentZoneNameLabel?.text = activity?.getString(
            R.string.lbl_parking_complete_zone_name,
            viewModel.getZoneName(activity as Context)
        ).let { currentZoneNameHeader ->
            viewState.selectedZone?.name ?: currentZoneNameHeader
        }
    } else {
        enterScene.sceneRoot.findViewById<View>(R.id.notification_icon)!!.visibility = View.GONE
    }

    // These references are refreshed on every entry so they point at views of the current scene.
    statusLabel = enterScene.sceneRoot.findViewById(R.id.status_label)
    showErrorLabel = enterScene.sceneRoot.findViewById(R.id.error_label)
}

fun CreateSessionController.showSpaceEntry(state: ViewState) {
    showLoading(false)
    val currentScene = Scene.getSceneForLayout(binding.contentLayout, R.layout.scene_space_entry, activity!!)
    // A scene change rebuilds the scene and stops here. Otherwise only a newly loaded page updates
    // the existing picker.
    if (state.changeScene) {
        setupSpaceEntry(state, currentScene)
        return
    }
    if (state.newPageLoaded) {
        // The commercial flag comes from the live view state rather than from state, and that live
        // value must be non-null.
        val isCommercialZone = viewModel.getViewStateLiveData().value!!.selectedZone?.settings?.isCommercial == true
        currentScene.sceneRoot.findViewById<SpacePicker?>(R.id.space_picker)?.updateSpaces(state.spaces, isCommercialZone)
        // A loaded page with no new page found shows the loading error as a message.
        if (!state.newPageFound) {
            resources?.apply {
                getString(R.string.error_loading_spaces)
                    ?.let { UiMessage.of(it) }
                    ?.let { showMessage(it) }
            }
        }
    }
}
