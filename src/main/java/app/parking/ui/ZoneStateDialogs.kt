/*
 * Builds and shows a retry dialog for a failed zone step, then acts on its primary button. The
 * title, sub-header and primary text depend on whether the view model's current retryCount is 3,
 * which is read from its live data rather than from the passed state. closeButton doubles as the
 * switch: when set, the primary button finishes the activity; when null, it retries the step named
 * by state.retryType.
 */
package app.parking.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.transition.Scene
import app.format.DismissClickListener
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import app.welvorio.showZoneNotifications
import dialogs.AlertDialogBuilder
import io.parking.core.ui.widgets.LoaderBar

object ZoneStateDialogs {

    @JvmStatic
    fun showZoneDialog(controller: CreateSessionController, state: ParkingViewModel.ViewState) {
        var message: Int
        var closeButton: Int? = null
        var title = 2131953164
        val container = controller.binding.contentLayout.findViewById<ViewGroup>(2131362913)!!
        // The loader used by the RATES and VEHICLE retries is looked up under this scene's root,
        // and the !! throws if it is absent.
        val scene = Scene.getSceneForLayout(container, 2131558590, controller.activity!!)
        val context = controller.activity as Context
        val layoutInflater = LayoutInflater.from(context)
        val builder = AlertDialogBuilder(context)
        val dialogView = layoutInflater.inflate(2131558721, null)
        val alertDialog = builder.setView(dialogView)
            .create()
        // Cancelable, so the dialog can be dismissed by back press without running either button's
        // action.
        alertDialog.setCancelable(true)
        alertDialog.show()
        val infoTextView = dialogView.findViewById<TextView>(2131363104)!!
        infoTextView.setText(2131951935)
        val headerTextView = dialogView.findViewById<TextView>(2131362578)!!
        if (controller.viewModel.getViewStateLiveData().value?.retryCount == 3) {
            title = 2131951678
        }
        headerTextView.setText(title)
        val subHeaderTextView = dialogView.findViewById<TextView>(2131362745)!!
        // closeButton stays null unless retryCount is 3. Example: retryCount 2 keeps it null,
        // leaves the sub-header as the layout sets it, and labels the primary button 2131953157.
        when {
            controller.viewModel.getViewStateLiveData().value?.retryCount == 3 -> {
                closeButton = 2131953207
            }
        }
        if (closeButton != null) {
            subHeaderTextView.visibility = View.VISIBLE
            subHeaderTextView.setText(closeButton)
        }
        val primaryButton = dialogView.findViewById<Button>(2131361993)!!
        if (controller.viewModel.getViewStateLiveData().value?.retryCount == 3) {
            message = 2131951708
        } else {
            message = 2131953157
        }
        primaryButton.setText(message)
        primaryButton.setOnClickListener {
            alertDialog.dismiss()
            // Only the listed retry types act; any other type just dismisses the dialog.
            if (closeButton == null) when (state.retryType) {
                CreateSessionController.PickerScreen.RATES -> {
                    scene.sceneRoot.findViewById<LoaderBar>(2131362561)!!
                        .show()
                    // Availability is requested again only when rates were not fetched yet;
                    // otherwise only the loader shows.
                    if (!state.fetchedRates) {
                        controller.viewModel.triggerZoneAvailability()
                    }
                }
                CreateSessionController.PickerScreen.SPACE -> {
                    controller.zoneLabel?.requestFocus()
                    controller.submitSpaceNumber(state.selectedZone?.number)
                }
                CreateSessionController.PickerScreen.SPACE_AVAILABILITY -> {
                    state.selectedSpace?.let { controller.viewModel.selectSpaceForCheck(it) }
                }
                CreateSessionController.PickerScreen.SPACE_LIST -> {
                    state.selectedZone?.let { controller.viewModel.selectZoneByObject(it) }
                }
                CreateSessionController.PickerScreen.VEHICLE -> {
                    scene.sceneRoot.findViewById<LoaderBar>(2131362561)!!
                        .show()
                    // A positive preloaded vehicle id from the arguments takes precedence over
                    // loading the zone's vehicles; that fallback needs a selected zone and throws
                    // without one.
                    if (controller.args
                            .getLong("BUNDLE_PRELOAD_VEHICLE_ID") > 0
                    ) {
                        controller.viewModel.selectVehicleId(
                            controller.args
                                .getLong("BUNDLE_PRELOAD_VEHICLE_ID")
                        )
                    } else {
                        controller.viewModel.selectZoneVehicles(state.selectedZone!!)
                    }
                    // Zone notifications are shown only when the zone has any, after the vehicle
                    // request is made.
                    state.selectedZone?.notifications?.let { notification ->
                        controller.showZoneNotifications(
                            state.selectedZone, controller.viewModel.getZoneName(controller.activity as Context),
                            notification,
                            CreateSessionController.AlertStyle.DEFAULT,
                            shouldLoadRequirements = true,
                            lastContentUpdate = state.appSettings?.updateTimestamp
                        )
                    }
                }
                else -> {
                }
            }
            else {
                // At retryCount 3 the primary button ends the screen instead of retrying.
                controller.activity?.finish()
            }
        }
        val closeButtonDialog = dialogView.findViewById<Button>(2131361992)!!
        closeButtonDialog.setText(2131951751)
        // The second button only dismisses the dialog.
        closeButtonDialog.setOnClickListener(DismissClickListener(alertDialog))
    }
}
