package pickers

import buttons.PassTextButton

import a1.f_2

import f0.E5_2
import f0.I1_2
import f0.V0_2
import f0.X0_2
import f0.X6_2

import z.u0_2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * Date picker dialog that passes the selected date, or null, to [onDateSelected] and then dismisses.
 */
@Composable
fun PassDatePickerModal(
    onDateSelected: (LocalDate?) -> Unit,
    onDismiss: () -> Unit,
    date: LocalDate? = null,
    selectableDates: E5_2 = V0_2.a.l()
) {


    // remember with no keys fixes the initial selection at first composition; a later date
    // argument does not reset it.
    val datePickerState = I1_2.S0(
        initialSelectedDateMillis =
        remember {date?.let { dateToEpochMillis(it) } },
        selectableDates = selectableDates
    )

    // Confirm passes null when nothing is selected, then dismisses the dialog.
    X0_2.b(
        onDismissRequest = onDismiss,
        confirmButton = {
            PassTextButton(onClick = {
                onDateSelected(
                    datePickerState.
                    c()?.let{ epochMillisToDate(it)  }
                )
                onDismiss()
            }) {
                X6_2.j(f_2.b(R.string.ok))
            }
        },
        dismissButton = {
            PassTextButton(onClick = onDismiss) {
                X6_2.j(f_2.b(R.string.cancel))
            }
        }
    ) {
        I1_2.K(
            state = datePickerState,
            modifier = u0_2.g(Modifier, u0_2.b()))
    }
}
fun epochMillisToDate(millis: Long): LocalDate {
    return convertMillisToDate(millis)
}
// The picker works with UTC start-of-day millis.
private fun dateToEpochMillis(date: LocalDate): Long {
    // Epoch day 1 gives 86_400_000 millis.
    val startOfDay = date.atStartOfDay(ZoneId.of("UTC"))
    return startOfDay.toInstant().toEpochMilli()
}

private fun convertMillisToDate(millis: Long): LocalDate {
    val instant = Instant.ofEpochMilli(millis)
    // Must use UTC like dateToEpochMillis; a zone west of UTC would move the day back by one.
    val localDate = instant.atZone(ZoneId.of("UTC")).toLocalDate()
    return localDate
}
