package pickers

import buttons.PassTextButton
import dialogs.PassAlertDialog

import a1.f_2

import f0.H7_2
import f0.X6_2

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
    // A null hour or minute defaults to 0, so an empty pair opens at 00:00.
    var datePickerState = H7_2.k1(
        initialHour = hour ?: 0,
        initialMinute = minute ?: 0
    )
    // Width is not capped at the platform default; confirm reports hour then minute before
    // dismissing.
    PassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PassTextButton(onClick = {
                onTimeSelected(datePickerState.g(), datePickerState.e())
                onDismiss()
            }) {
                X6_2.j(
                    f_2.b(R.string.ok),
                )
            }
        },
        dismissButton = {
            PassTextButton(onClick = onDismiss) {
                X6_2.j(
                    f_2.b(R.string.cancel),

                    )
            }
            },
            text = {
                H7_2.o0(state = datePickerState)
            },
            properties = DialogProperties(usePlatformDefaultWidth = false),

    )
}
