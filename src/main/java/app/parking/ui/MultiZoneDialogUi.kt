/*
 * Shows a dialog that lists several zones matching the entered zone label, lets the user pick one,
 * and hands the pick to the view model. showZoneOptions opens at most one dialog at a time,
 * createZoneDialog builds it and stores it on the controller, and populateZoneList wires the list,
 * buttons and listeners before the dialog is shown. The current pick is held both in a local
 * variable and in viewModel.navigationTarget, which also seeds the pick when the dialog opens. The
 * select, cancel-button and cancel-listener paths each clear controller.dialog and
 * navigationTarget, so a later call can open a new dialog.
 */
package app.parking.ui

import io.parking.core.R
import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import androidx.core.os.bundleOf
import dialogs.AlertDialogBuilder
import io.parking.core.data.zone.Zone
import zonelist.ZoneOption
import zonelist.ZoneOptionAdapter

fun CreateSessionController.showZoneOptions(state: ParkingViewModel.ViewState) {
    // controller.dialog is set before the dialog is shown and is cleared only by the select,
    // cancel-button and cancel-listener paths below, so repeated state updates do not stack
    // dialogs.
    if (this.dialog != null) return
    createZoneDialog(this, state.multiOptionZones)
}

private fun createZoneDialog(
    controller: CreateSessionController,
    multiOptionZones: List<Zone>?,
) {
    controller.activity?.let { activity ->
        val zoneNumber = controller.zoneLabel?.text.toString()
        val builder = AlertDialogBuilder(activity)
        val inflater: LayoutInflater = activity.layoutInflater
        val zoneDialogLayout =
            inflater.inflate(R.layout.custom_multi_zone_dialog, null, false)
        val dialog = builder.setView(zoneDialogLayout).create()
        controller.dialog = dialog
        controller.analytics.logEvent(
            "create_session_zone_from_mutli_zones_alert",
            bundleOf(
                "zone_number" to zoneNumber
            )
        )
        // The cast requires a non-null ArrayList; a null list or another List type throws here,
        // before the dialog is shown.
        populateZoneList(
            controller, zoneNumber, multiOptionZones as ArrayList<Zone>,
            zoneDialogLayout!!, dialog
        )
        dialog.show()
    }
}

private fun populateZoneList(
    controller: CreateSessionController,
    zoneNumber: String,
    multiOptionZones: ArrayList<Zone>,
    zoneDialogLayout: View,
    dialog: AlertDialog,
) {
    // Starting from navigationTarget lets a pick kept in the view model count as current, so
    // Select can confirm it without a new tap.
    var selectedZone: ZoneOption? = controller.viewModel.navigationTarget
    val dialogSelectButton =
        zoneDialogLayout.findViewById<Button>(R.id.custom_multi_zone_dialog_button_select)!!
    val dialogCancelButton =
        zoneDialogLayout.findViewById<Button>(R.id.custom_multi_zone_dialog_button_cancel)!!
    val dialogText =
        zoneDialogLayout.findViewById<TextView>(R.id.custom_multi_zone_dialog_text_header)!!
    val dialogSubText =
        zoneDialogLayout.findViewById<TextView>(R.id.custom_multi_zone_dialog_text_sub_header)!!
    val zoneList =
        zoneDialogLayout.findViewById<ListView>(R.id.custom_multi_zone_dialog_list_view_zones)!!
    dialogText.text = controller.resources?.getString(
        R.string.create_session_multi_zone_dialog_title,
        zoneNumber
    )
    dialogSubText.text =
        controller.resources?.getString(R.string.create_session_multi_zone_dialog_subtitle)
    // An option is flagged selected when its zone equals the target's zone, so a restored pick is
    // drawn as checked.
    val zoneOptions = multiOptionZones.map { zone ->
        ZoneOption(
            zone,
            zone == controller.viewModel.navigationTarget?.zone,
        )
    }
    // The adapter and the click handler share this one list, so flipping an item's selected flag
    // followed by notifyDataSetChanged changes what is drawn.
    val zoneOptionsScrollable = ArrayList(zoneOptions)
    val activity = controller.activity as AppCompatActivity
    val shouldShowSpot = controller.viewModel.getViewStateLiveData().value
    val zoneListAdapter =
        ZoneOptionAdapter(activity, shouldShowSpot?.appSettings?.showOperatorNameInMultizonePicker, zoneOptionsScrollable)
    val listParams = zoneList.layoutParams
    // One row height of 76dp in pixels; at density 2.0 this is 152px.
    val paramWeight = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        76f,
        controller.resources?.displayMetrics,
    )
    // With more than three options the list is 2.5 rows tall and scrolls the rest; at 152px rows
    // that is 380px, while three options get 3 × 152 = 456px.
    if (zoneOptionsScrollable.size > 3) {
        listParams.height = (paramWeight * 2.5).toInt()
    } else {
        listParams.height = zoneOptionsScrollable.size * paramWeight.toInt()
    }
    zoneList.apply {
        layoutParams = listParams
        requestLayout()
        adapter = zoneListAdapter
        isNestedScrollingEnabled = true
        choiceMode = AbsListView.CHOICE_MODE_SINGLE
        onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val previousZone = selectedZone
                // A previous pick still present in the list is simply unflagged; if it is absent,
                // every flag and the stored target are cleared so no stale check remains.
                if (previousZone != null) {
                    val unSelectedZoneOption =
                        zoneOptionsScrollable.firstOrNull {
                            it.zone == previousZone.zone
                        }
                    if (unSelectedZoneOption != null) {
                        unSelectedZoneOption.selected = false
                    } else {
                        zoneOptionsScrollable.forEach { option -> option.selected = false }
                        controller.viewModel.navigationTarget = null
                    }
                }
                // position indexes the shared list directly, which matches the adapter's rows
                // because both use the same list.
                selectedZone = zoneOptionsScrollable[position]
                controller.viewModel.navigationTarget = selectedZone
                zoneOptionsScrollable[position].selected = true
                zoneListAdapter.notifyDataSetChanged()
                // The green check is also drawn straight onto the tapped row's view.
                val zoneChecked =
                    view!!.findViewById<ImageView>(R.id.item_selected_zone_check)!!
                zoneChecked.setImageDrawable(
                    ContextCompat.getDrawable(
                        controller.activity as Context,
                        R.drawable.ic_round_check,
                    ),
                )
                zoneChecked.setColorFilter(
                    ContextCompat.getColor(
                        controller.activity as Context,
                        R.color.pmpmGreen,
                    ),
                    PorterDuff.Mode.SRC_IN,
                )
                enableButton(dialogSelectButton!!)
            }
        // Select starts disabled and is enabled only when a target is already stored or after a
        // row is tapped.
        dialogSelectButton?.isEnabled = false
        dialogSelectButton?.isClickable = false
        if (controller.viewModel.navigationTarget != null) {
            enableButton(dialogSelectButton!!)
        }
        dialogSelectButton.setOnClickListener {
            controller.analytics.logEvent(
                "create_session_zone_from_mutli_zones_confirm",
                bundleOf(
                    "zone_number" to zoneNumber,
                )
            )
            // With no pick, confirming only logs the event and the dialog stays open.
            selectedZone?.let { zoneOption ->
                controller.viewModel.selectZone(zoneOption.zone)
                dialog.dismiss()
                controller.dialog = null
                controller.viewModel.navigationTarget = null
            }
        }
        dialogCancelButton.setOnClickListener {
            controller.analytics.logEvent(
                "create_session_zone_from_mutli_zones_cancel",
                bundleOf(
                    "zone_number" to zoneNumber,
                )
            )
            // Only the cancel button calls triggerDone; the cancel listener below resets the same
            // state without it.
            controller.viewModel.triggerDone()
            dialog.dismiss()
            controller.dialog = null
            controller.viewModel.navigationTarget = null
        }
        // Runs when the dialog is cancelled, such as by back press, not on the dismiss() calls
        // above.
        dialog.setOnCancelListener {
            controller.dialog = null
            controller.viewModel.navigationTarget = null
        }
    }
}

/**
 * Sets focusable and clickable together with enabled, since the disabled state also turned off
 * clickable.
 */
private fun enableButton(button: Button) {
    button.isEnabled = true
    button.isFocusable = true
    button.isClickable = true
}
