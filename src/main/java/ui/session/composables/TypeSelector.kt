/*
 * Lets the user switch the duration picker between the dial and buttons styles and, for the
 * buttons style, shows when parking would end. The chosen style is kept locally and each tap also
 * reports it through onClick. The end time is recomputed whenever selectedDuration emits, as the
 * arrival time plus that many minutes, formatted in the parking system's time zone.
 */
package ui.session.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LiveData
import app.format.formatTimeOrDateSpannable
import io.parking.core.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import ui.session.selector.TypeSelectorOptions.RatePickerStyle

/**
 * The duration picker's style chooser (dial or hour and minute buttons) above the end time of the
 * selected duration. [isFixedRate] is true while the buttons are chosen.
 */
@Composable
fun TypeSelector(
    isFixedRate: Boolean,
    arrivalTime: OffsetDateTime,
    parkingSystemTimeZone: String,
    selectedDuration: LiveData<Long?>,
    modifier: Modifier = Modifier,
    onClick: (RatePickerStyle) -> Unit,
) {
    val duration by selectedDuration.observeAsState()
    // remember computes the initial style only once, so a later change of isFixedRate does not
    // switch it; only the two buttons do.
    var style by remember { mutableStateOf(if (isFixedRate) RatePickerStyle.BUTTONS else RatePickerStyle.DIAL) }
    val context = LocalContext.current

    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap sets the local style before telling the caller, so the highlight and the
            // end-time row change even if the caller ignores the choice. Tapping the style that is
            // already selected reports it again.
            StyleButton(stringResource(R.string.rate_picker_style_dial), style == RatePickerStyle.DIAL) {
                style = RatePickerStyle.DIAL
                onClick(RatePickerStyle.DIAL)
            }
            StyleButton(stringResource(R.string.rate_picker_style_buttons), style == RatePickerStyle.BUTTONS) {
                style = RatePickerStyle.BUTTONS
                onClick(RatePickerStyle.BUTTONS)
            }
        }
        // The dial shows the end time itself; with the buttons it is shown here.
        if (style == RatePickerStyle.BUTTONS) {
            // A null duration counts as 0 minutes, so the end time equals the arrival time; for
            // example, a 10:00 arrival with 90 minutes shows 11:30. ZoneId.of throws if the zone
            // name is not a valid zone ID.
            LabelValueText(
                modifier = Modifier.padding(top = 8.dp),
                labelAndValue = Pair(
                    stringResource(R.string.rate_picker_end_time),
                    formatTimeOrDateSpannable(
                        arrivalTime.plusMinutes(duration ?: 0L),
                        context,
                        ZoneId.of(parkingSystemTimeZone)
                    )
                ),
                highlighted = false
            )
        }
    }
}

@Composable
private fun StyleButton(text: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) Button(onClick = onClick) { Text(text) } else OutlinedButton(onClick = onClick) { Text(text) }
}
