/*
 * Shows a time picker inside a custom alert dialog, starting at the given hour and minute. Confirm
 * passes the picker's current hour and minute to onTimeSelected and then calls onDismiss. Cancel
 * only dismisses.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package pickers

import buttons.PassTextButton
import dialogs.PassAlertDialog

import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.ui.res.stringResource
import io.parking.core.R

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * Composable to create a time picker modal and handle dismissal.
 */
@Composable
fun PassTimePickerModal(
    onTimeSelected: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    hour: Int? = null,
    minute: Int? = null
) {
    // Each null value falls back to 0 on its own, so hour 9 with a null minute starts at 9:00, and
    // both null start at midnight.
    var datePickerState = rememberTimePickerState(
        initialHour = hour ?: 0,
        initialMinute = minute ?: 0
    )
    // Turning off platform default width lets the dialog size itself to the time picker rather
    // than to the platform's standard dialog width.
    PassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PassTextButton(onClick = {
                onTimeSelected(datePickerState.hour, datePickerState.minute)
                onDismiss()
            }) {
                Text(
                    stringResource(R.string.ok),
                )
            }
        },
        dismissButton = {
            PassTextButton(onClick = onDismiss) {
                Text(
                    stringResource(R.string.cancel),

                    )
            }
            },
            text = {
                TimePicker(state = datePickerState)
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),

    )
}
