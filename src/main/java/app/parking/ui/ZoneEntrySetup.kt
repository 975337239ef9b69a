package app.parking.ui

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.transition.Scene
import app.format.isLandscape
import app.format.setAccessibilityLabel
import io.parking.core.R
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel.ViewState
import extensions.transitionTo
import extensions.showKeyboard
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import permissions.LocationPermissions

private fun submitZone(controller: CreateSessionController) {
    // The event is logged before validation, so empty submissions are recorded too.
    val zoneCode = "${controller.zoneLabel?.text}"
    controller.analytics.logEvent(
        "create_session_zone",
        bundleOf("zone_number" to zoneCode)
    )
    // An empty code shows an error and nothing is sent to the view model.
    if (zoneCode.isEmpty()) {
        controller.showErrorMessage(R.string.select_a_zone_error)
        return
    } else {
        controller.getViewModel().selectZoneNumber(zoneCode)
    }
}

/**
 * obj is the InputType given to the zone field, either text or number.
 */
private fun setupZoneInput(controller: CreateSessionController, obj: Int, scene: Scene?) {
    val editText2 =
        scene?.sceneRoot?.findViewById<EditText>(R.id.editParkingZone)?.apply {
            setAccessibilityLabel(
                controller.activity
                    ?.getString(
                        R.string.accessibility_label_for_selected_location,
                        controller.getViewModel().getZoneName(controller.activity!!)
                    )
                    .orEmpty()
            )

            setText(controller.getViewModel().getZoneDisplayName())
            addTextChangedListener(controller.getEntryWatcher())
            setTextIsSelectable(false)
            inputType = obj
            visibility = View.VISIBLE
            // The keyboard opens automatically only in portrait.
            if (!context.isLandscape()) {
                showKeyboard()
            }
            // Places the cursor after the prefilled zone name.
            setSelection(text.length)
            setOnClickListener { editView ->
                selectAllText(this, editView)
            }
        }
    controller.zoneLabel = editText2
    controller.zoneLabel?.setOnEditorActionListener { editText, actionId, keyEvent ->
        onEditorAction(
            controller,
            editText,
            actionId,
            keyEvent
        )
    }
}

/**
 * A tap moves the cursor to the end of the text.
 */
private fun selectAllText(
    editText: EditText,
    view: View,
) {
    editText.setSelection(editText.text.length)
}

private fun onEditorAction(
    controller: CreateSessionController,
    editText: TextView,
    actionId: Int,
    keyEvent: KeyEvent?,
): Boolean {
    // Only Done submits. Returning false for other ids leaves them to default handling.
    if (actionId != EditorInfo.IME_ACTION_DONE) return false
    submitZone(controller)
    // The keyboard is hidden whether the field setup (portrait) or the user (landscape) opened it.
    controller.hideKeyboard()
    return true
}

private fun bindZonePicker(controller: CreateSessionController, state: ViewState, scene: Scene?) {
    // Find the TextView for the zone label
    controller.zoneLabel = scene?.sceneRoot?.findViewById<TextView>(R.id.zoneLabelCollapsed)
    // Find the TextView for the zone name
    controller.zoneNameLabel = scene?.sceneRoot?.findViewById<TextView>(R.id.zoneNameCollapsed)
    // Find the TextView for the error label
    controller.showErrorLabel =
        scene?.sceneRoot?.findViewById<TextView>(R.id.parking_zone_error)

    // Check if the feature flag for license plate entry is available
    val featureFlags = state.appSettings?.featureFlags
    // A config flag, when present, overrides the stored preference. The preference is used only
    // when the flag is null.
    if (featureFlags?.licencePlateEntryEnabled != null) {
        // If feature flag is enabled, set input type to TEXT
        if (featureFlags.licencePlateEntryEnabled == true) {
            setupZoneInput(controller, InputType.TYPE_CLASS_TEXT, scene)
        } else {
            // Otherwise use numeric input
            setupZoneInput(controller, InputType.TYPE_CLASS_NUMBER, scene)
        }
    } else {
        // If feature flag is not available, use user preferences
        val numericEnabled = controller.preferences.isLicencePlateEntryEnabled
        if (numericEnabled) {
            // If preference is set for license plate entry, set input type to TEXT
            setupZoneInput(controller, InputType.TYPE_CLASS_TEXT, scene)
        } else {
            // Otherwise use numeric input
            setupZoneInput(controller, InputType.TYPE_CLASS_NUMBER, scene)
        }
    }

    // Show the location phrase unless the user picked the zone
    if (!controller.viewModel.hasUserPickedZone()) {
        controller.statusLabel?.text = controller.activity?.getString(
            R.string.accessibility_label_for_selected_location,
            controller.getViewModel().getZoneName(controller.activity!!),
        )
    }

    val zonePicker = scene?.sceneRoot?.findViewById<ZonePicker>(R.id.zonePickerLayout)
    zonePicker?.setLocationPhrase(controller.getViewModel().getZoneName(controller.activity!!))
    zonePicker?.setListener(controller.getZonePickerListener())
    controller.picker = zonePicker

    // Check if nearby zones are enabled
    val nearbyZones = controller.preferences.hasNearby()
    // Config decides when it has a value; otherwise the stored preference does.
    if (state.config?.isNearbyEnabled != null) {
        zonePicker?.setNearbyEnabled(state.config.isNearbyEnabled)
    } else {
        zonePicker?.setNearbyEnabled(nearbyZones)
    }

    zonePicker?.setLocationPermissionEnabled(
        LocationPermissions.hasLocationPermission(controller.activity!!)
    )
    // Recent zones are cleared first, so an earlier list does not remain when the state has none.
    zonePicker?.recentZones = emptyList()

    // Check if nearby zones are available and set the information accordingly
    val nearbyZoneList = state.nearbyZones
    // With a null list the picker's nearby data is left unchanged.
    if (nearbyZoneList != null) {
        zonePicker?.setLocationEnabled(state.isNearbyZonesAvailable)

        // Unlike the setting above, here the preference alone can enable nearby zones even if
        // config disables them.
        if ((state.config != null && state.config.isNearbyEnabled) || nearbyZones) {
            zonePicker?.nearbyZones = nearbyZoneList
        } else {
            zonePicker?.nearbyZones = emptyList()
        }
    }

    // Check if recent zones are available and set the information accordingly
    val zoneRecentList = state.recentZones
    if (zoneRecentList != null) {
        zonePicker?.recentZones = zoneRecentList
    }

    // Hides the loader that setupZoneEntry shows on an existing scene.
    scene?.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.hide()
}

fun CreateSessionController.setupZoneEntry(state: ViewState) {
    val scene = Scene.getCurrentScene(binding.contentLayout)

    if (scene != null) {
        scene.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.show()
    }

    // A new scene is entered when none is current or the state is still loading. Otherwise the
    // current scene is rebound in place.
    if (scene == null || state.isLoading) {
        val root = binding.contentLayout
        val layoutId = R.layout.scene_zone_entry
        val newScene = Scene.getSceneForLayout(root, layoutId, activity!!)
        newScene.transitionTo(activity, listener = null)

        bindZonePicker(this, state, newScene)
    } else {
        bindZonePicker(this, state, scene)
    }
}
