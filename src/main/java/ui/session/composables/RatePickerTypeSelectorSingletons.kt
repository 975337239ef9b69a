/*
 * Renders a design-time preview of TypeSelector, centered in a full-size column. It uses
 * fixed-rate mode, the current time as the arrival time, a Chicago time zone, and a zero selected
 * duration held in MutableLiveData.
 */
package ui.session.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.MutableLiveData
import org.threeten.bp.OffsetDateTime

@Preview
@Composable
private fun RatePickerTypeSelectorPreview() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // OffsetDateTime.now() gives the arrival time a new value on each render, and the empty
        // onClick lambda means taps trigger no action here.
        TypeSelector(
            modifier = Modifier,
            isFixedRate = true,
            arrivalTime = OffsetDateTime.now(),
            parkingSystemTimeZone = "America/Chicago",
            selectedDuration = MutableLiveData(0L),
            onClick = {}
        )
    }
}
