/*
 * Shows a Material date picker in a dialog, which starts from an optional LocalDate and reports
 * the chosen day back as a LocalDate. The starting date becomes UTC start-of-day epoch millis for
 * the picker state. The picker's selected millis are read back through the same UTC zone, so a day
 * goes in and comes out unchanged. Confirm reports the selection, or null if none is picked, and
 * then calls onDismiss. Cancel and outside dismissal only call onDismiss.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package pickers

import buttons.PassTextButton

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.res.stringResource
import io.parking.core.R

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
    selectableDates: SelectableDates = DatePickerDefaults.AllDates
) {


    // The initial millis are computed once by remember without keys, so a later change to date
    // does not reset the picker's current selection.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis =
        remember {date?.let { dateToEpochMillis(it) } },
        selectableDates = selectableDates
    )

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PassTextButton(onClick = {
                onDateSelected(
                    datePickerState.
                    selectedDateMillis?.let{ epochMillisToDate(it)  }
                )
                onDismiss()
            }) {
                Text(stringResource(R.string.ok))
            }
        },
        dismissButton = {
            PassTextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        }
    ) {
        // The vertical scroll lets the picker's content be reached when the dialog is shorter than
        // the picker.
        DatePicker(
            state = datePickerState,
            modifier = Modifier.verticalScroll(rememberScrollState()))
    }
}
fun epochMillisToDate(millis: Long): LocalDate {
    return convertMillisToDate(millis)
}
// The picker works with UTC start-of-day millis.
private fun dateToEpochMillis(date: LocalDate): Long {
    val startOfDay = date.atStartOfDay(ZoneId.of("UTC"))
    return startOfDay.toInstant().toEpochMilli()
}

/**
 * Reading millis in UTC gives the same day on any device zone; for example, 0 millis gives
 * 1970-01-01, as does any value up to the end of that UTC day.
 */
private fun convertMillisToDate(millis: Long): LocalDate {
    val instant = Instant.ofEpochMilli(millis)
    val localDate = instant.atZone(ZoneId.of("UTC")).toLocalDate()
    return localDate
}
