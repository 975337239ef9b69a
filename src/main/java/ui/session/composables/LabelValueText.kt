/*
 * Draws a centred two-line label and value, with the value larger, bold and coloured from the pass
 * colours provided to the composition.
 */
package ui.session.composables

import android.text.SpannableString
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.format.spannableToStyledText
import ui.theme.LocalPassColors

/** A small label above its value; a highlighted pair shows the value in the primary colour. */
@Composable
fun LabelValueText(
    modifier: Modifier = Modifier,
    labelAndValue: Pair<String, SpannableString>,
    highlighted: Boolean,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = labelAndValue.first, fontSize = 14.sp)
        // LocalPassColors has no default, so a PassColors must be provided above this composable
        // or reading the colour throws. The label is 14 sp plain and the value 18 sp bold.
        Text(
            text = spannableToStyledText(labelAndValue.second),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = if (highlighted) LocalPassColors.current.primary else LocalPassColors.current.onSurface
        )
    }
}
