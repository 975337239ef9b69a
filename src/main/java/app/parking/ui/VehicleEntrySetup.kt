/*
 * Builds the vehicle-entry scene for a CreateSessionController from a ViewState. setupVehicleEntry
 * inflates the scene into resultContainer and hides its loader. It then hands off to
 * attachVehiclePicker, which registers the scene's enter action and starts the card transition.
 * When the transition starts, the picker is filled with state.vehicles, the zone number is set up,
 * and any vehicle id left pending in vehicleSharedViewModel is applied through bindVehicle. The
 * controller's picker and zoneLabel fields are shared state written here and read by the rest of
 * the controller.
 */
package app.parking.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import app.format.setAccessibilityRole
import io.parking.core.R
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel.ViewState
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import extensions.transitionTo
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import vehicles.formatVehicle
import ui.parkingsession.setupClickListeners
import ui.parkingsession.setupZoneNumber

/**
 * Returns early when no vehicle id is pending. Otherwise it looks up the picker item with that id
 * and binds its vehicle. The pending id is cleared even when no item matched, so it is applied at
 * most once.
 */
private fun selectPendingVehicle(controller: CreateSessionController, scene: Scene) {
    controller.vehicleSharedViewModel.selectedVehicleId ?: return

    val picker = scene.sceneRoot.findViewById<VehiclePicker>(R.id.vehicleSelectLayout)
    val items = picker?.items
    val findItem = items?.firstOrNull { item ->
        val pending = controller.vehicleSharedViewModel.selectedVehicleId
        pending != null && item.id == pending
    }
    // bindVehicle ignores null, so a missing picker or an unmatched id binds nothing.
    controller.bindVehicle(findItem?.vehicle)
    controller.vehicleSharedViewModel.selectedVehicleId = null
}

/**
 * A null vehicle is a no-op. Otherwise the formatted vehicle is shown in zoneLabel, recorded as
 * the selection in the view model, and its plate is passed to setZoneEntry with true.
 */
fun CreateSessionController.bindVehicle(vehicle: Vehicle?) {
    vehicle ?: return
    zoneLabel?.text = formatVehicle(vehicle)
    viewModel.selectVehicle(vehicle)
    setZoneEntry(vehicle.licensePlateNumber, true)
}

private fun attachVehiclePicker(
    controller: CreateSessionController,
    state: ViewState,
    selectedZone: Zone,
    scene: Scene
) {
    // The enter action fills the collapsed zone row once the scene's layout has been entered into
    // the root.
    scene.setEnterAction {
        showZoneEntry(controller, scene, state, selectedZone)
    }

    // Items, zone number and the pending vehicle are applied at transition start, when the scene's
    // views are already in the root.
    scene.transitionTo(controller.activity, R.anim.move_card, object : TransitionListenerAdapter() {
        override fun onTransitionStart(transition: Transition) {
            super.onTransitionStart(transition)
            val picker = scene.sceneRoot.findViewById<VehiclePicker>(R.id.vehicleSelectLayout)
            picker?.setItems(state.vehicles ?: emptyList())
            picker?.setListener(controller.getVehiclePickerListener())
            controller.picker = picker
            // Throws if selectedZone is null; setupVehicleEntry has already asserted it before
            // calling here.
            setupZoneNumber(controller, state.selectedZone!!, scene)
            selectPendingVehicle(controller, scene)
        }
    })

    // These lines run right after transitionTo returns, so controller.picker and zoneLabel are set
    // without waiting for the listener; views that are not found are stored as null.
    val picker = scene.sceneRoot.findViewById<VehiclePicker>(R.id.vehicleSelectLayout)
    picker?.setListener(controller.getVehiclePickerListener())
    controller.picker = picker
    controller.zoneLabel = scene.sceneRoot.findViewById<TextView>(R.id.vehicleLabel)
}

private fun showZoneEntry(
    controller: CreateSessionController,
    scene: Scene,
    state: ViewState,
    selectedZone: Zone
) {
    // The collapsed zone row is only configured when the user has not picked the zone.
    if (!controller.viewModel.hasUserPickedZone()) {
        val vehicleLabel = scene.sceneRoot.findViewById<TextView>(R.id.zoneLabelCollapsed)
        val zoneCollapsed = scene.sceneRoot.findViewById<LinearLayout>(R.id.zoneCollapsed)
        zoneCollapsed?.setAccessibilityRole()
        zoneCollapsed?.isFocusable = true
        // Taps on the whole row are forwarded to the label, and the label is hidden from
        // accessibility, so screen readers announce the row's content description instead.
        zoneCollapsed?.setOnClickListener { view -> performClickOn(vehicleLabel, view) }
        zoneCollapsed?.contentDescription =
            controller.resources?.getString(
                R.string.create_session_vehicle_zone_description_label,
                controller.getZoneTitle(state),
                state.selectedZone?.number
            )

        vehicleLabel?.text = selectedZone.number
        vehicleLabel?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        scene.sceneRoot.findViewById<TextView>(R.id.zoneNameCollapsed)?.text = selectedZone.name
    }
}

private fun performClickOn(
    vehicleLabel: TextView?,
    view: View,
) {
    vehicleLabel?.performClick()
}

fun CreateSessionController.setupVehicleEntry(state: ViewState) {
    // A missing resultContainer or a null activity throws here.
    val root = binding.contentLayout.findViewById<ViewGroup>(R.id.resultContainer)!!
    val scene = Scene.getSceneForLayout(root, R.layout.scene_vehicle_entry, activity!!)
    val loader = scene.sceneRoot.findViewById<LoaderBar>(R.id.loader)
    // A missing loader is logged to Crashlytics rather than thrown.
    if (loader == null) Firebase.crashlytics.log("Loader was Null")
    loader?.hide()

    val selectedZone = state.selectedZone!!
    attachVehiclePicker(this, state, selectedZone, scene)

    // Click listeners are attached after the picker has been set up on the controller.
    setupClickListeners(this, scene)
}
