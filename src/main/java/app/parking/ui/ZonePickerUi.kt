/*
 * Decides what the zone-selection area shows while the create-session screen is set up, and passes
 * the device location to the view model. setUpZonePicker either preloads a zone from an id in the
 * args or, when zone suggestions are not yet fetched, moves to the enter-zone or loading scene and
 * calls restoreSelectedZone. That function first starts a location request and then either
 * triggers the card check or restores a zone saved as JSON in the args. The location path tries
 * the last known fix and then one current fix; without permission it passes null. applyLocation
 * updates the picker's flag and the view model, and selects by location only when no saved user
 * zone applies.
 */
package app.parking.ui

import io.parking.core.R
import android.app.Activity
import android.content.Context
import android.location.Location
import android.widget.TextView
import androidx.transition.Scene
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.Gson
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import permissions.LocationPermissions
import extensions.goToScene

private fun showEnterZoneScene(controller: CreateSessionController) {
    val root = controller.binding.contentLayout
    val sceneEnterZone = Scene.getSceneForLayout(
        root,
        R.layout.scene_create_session_choose_zone,
        controller.activity!!
    )
    // The enter action runs after the scene's layout is attached, so the views it looks up belong
    // to the new scene.
    sceneEnterZone.setEnterAction {
        bindEnterZoneScene(sceneEnterZone, controller)
    }
    goToScene(sceneEnterZone, controller.activity, onEnd = null)
}

private fun bindEnterZoneScene(scene: Scene, controller: CreateSessionController) {
    val loaderBar = scene.sceneRoot.findViewById<LoaderBar>(R.id.activity_create_session_loader_bar)!!
    loaderBar.hide()
    // The label is kept on the controller; if the layout has no such view, binding stops here.
    controller.statusLabel = scene.sceneRoot.findViewById<TextView>(R.id.activity_create_session_type_zone)
    val statusLabel = controller.statusLabel ?: return
    statusLabel.text = controller.activity?.getString(
        R.string.pay_for_zone_number,
        controller.viewModel.getZoneName(controller.activity as Context),
    )
}

private fun showZoneLoadingScene(controller: CreateSessionController) {
    val root = controller.binding.contentLayout
    val sceneZoneLoading =
        Scene.getSceneForLayout(root, R.layout.scene_create_session_choose_zone_loading, controller.activity!!)
    sceneZoneLoading.setEnterAction {
        hideLoaderBar(sceneZoneLoading)
    }
    goToScene(sceneZoneLoading, controller.activity, onEnd = null)
    // resetToInitial is called after the transition to the loading scene has started.
    controller.viewModel.resetToInitial()
}

private fun hideLoaderBar(scene: Scene) {
    val loaderBar = scene.sceneRoot
        .findViewById<LoaderBar>(R.id.activity_create_session_loader_bar)!!
    loaderBar.hide()
}

private fun requestLastLocation(controller: CreateSessionController, zonePicker: ZonePicker?) {
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(controller.activity as Activity)
    fetchCurrentLocation(controller, fusedLocationClient, zonePicker)
}

private fun fetchCurrentLocation(
    controller: CreateSessionController,
    fusedLocationClient: FusedLocationProviderClient,
    zonePicker: ZonePicker?,
) {
    controller.activity?.let { context ->
        if (LocationPermissions.isGranted(context)) {
            // lastLocation can succeed with null when no cached fix exists; one balanced-power
            // current fix is then requested instead.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location == null) {
                    val cancellationTokenSource = CancellationTokenSource()
                    fusedLocationClient.getCurrentLocation(
                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                        cancellationTokenSource.token,
                    ).addOnSuccessListener { currentLocation ->
                        controller.applyLocation(currentLocation, zonePicker)
                    }
                } else {
                    controller.applyLocation(location, zonePicker)
                }
            }
        } else {
            // Without permission, applyLocation still runs with null, which marks location as
            // disabled on the picker.
            controller.applyLocation(null, zonePicker)
        }
    }
}

fun CreateSessionController.applyLocation(location: Location?, zonePicker: ZonePicker?) {
    // locationEnabled is true exactly when a fix was obtained.
    zonePicker?.locationEnabled = location != null
    this.viewModel.setLocation(location)
    val savedZone = this.args.getString("BUNDLE_SELECTED_ZONE")
    // A fix selects by location unless the user has picked a zone and the args hold a non-empty
    // saved zone; for example, a picked zone with a saved JSON string keeps that zone and only
    // stores the location.
    if (location != null && (!this.viewModel.hasUserPickedZone() || savedZone == null || savedZone.isEmpty())) {
        this.viewModel.selectLocation(location)
    }
}

private fun restoreSelectedZone(
    controller: CreateSessionController,
    state: ParkingViewModel.ViewState,
    zonePicker: ZonePicker?
) {
    // The location request is only started here; its callbacks arrive later, after the branch
    // below has run.
    requestLastLocation(controller, zonePicker)
    val selectedZone = controller.args.getString("BUNDLE_SELECTED_ZONE")
    // With no user pick and no saved zone the card check runs; otherwise the saved JSON is
    // restored unless the single-zone check already ran. If only hasUserPickedZone is true and the
    // arg is null, Gson returns null and null is passed to selectUserZone.
    if (!controller.viewModel.hasUserPickedZone() && (selectedZone == null || selectedZone.isEmpty())) {
        controller.viewModel.triggerCardCheck()
    } else if (!state.checkedForSingleZone) {
        val userZone = Gson().fromJson(
            controller.args.getString("BUNDLE_SELECTED_ZONE"),
            Zone::class.java,
        )
        controller.viewModel.selectUserZone(userZone)
    }
}

fun CreateSessionController.setUpZonePicker(state: ParkingViewModel.ViewState) {
    // Any id above zero takes the preload path, which skips scene changes and location entirely.
    if (this.args.getLong("BUNDLE_PRELOAD_ZONE_ID") > 0L) {
        val id: Long = this.args.getLong("BUNDLE_PRELOAD_ZONE_ID")
        this.viewModel.preloadZone(id to null)
        viewModel.resetToInitial()
        this.showLoading(true)
    } else {
        val scene = Scene.getCurrentScene(binding.contentLayout)
        val loaderBar = scene
            ?.sceneRoot
            ?.findViewById<LoaderBar?>(R.id.activity_create_session_loader_bar)
        loaderBar?.hide()
        showLoading(false)
        if (!state.fetchedZoneSuggestions) {
            if (!this.viewModel.hasUserPickedZone()) {
                showEnterZoneScene(this)
            } else {
                showZoneLoadingScene(this)
            }
            // The picker is searched through the root of the scene captured before the transition;
            // with no current scene it is null and location updates skip the picker.
            val zonePicker = scene?.sceneRoot?.findViewById<ZonePicker?>(R.id.activity_create_session_zone_picker)
            restoreSelectedZone(this, state, zonePicker)
        }
    }
}
