/*
 * Shows a centered length-of-stay readout in a column: either one message from a string resource,
 * or a small label above a large value, both taken from textPair. The showTextOnly flag alone
 * picks the branch, and in the text-only case textPair is never read.
 */
package ui.session.composables

import android.annotation.SuppressLint
import android.text.SpannableString
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.format.spannableToStyledText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import io.parking.core.R

@SuppressLint("StringFormatInvalid")
@Composable
fun LengthOfStayText(
    modifier: Modifier,
    textPair: Pair<String, SpannableString>,
    @StringRes textId: Int = R.string.duration_invalid_duration,
    showTextOnly: Boolean,
) {
    Column(
        modifier = modifier
    ) {
        when {
            // In this branch the message comes from textId, which defaults to the invalid-duration
            // string, and it gets 16dp padding on all sides, which the two-line layout lacks.
            showTextOnly -> {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .align(alignment = Alignment.CenterHorizontally),
                    text = stringResource(id = textId),
                    color = Color.Black,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                // The first line shows textPair.first as plain black 14sp text, acting as the
                // label above the value.
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(alignment = Alignment.CenterHorizontally),
                    text = textPair.first,
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
                // spannableToStyledText turns the SpannableString into Compose text so its spans
                // carry over. No color is passed here, so unlike the other Text calls this one
                // uses the ambient content color.
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(alignment = Alignment.CenterHorizontally),
                    text = spannableToStyledText(textPair.second),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
