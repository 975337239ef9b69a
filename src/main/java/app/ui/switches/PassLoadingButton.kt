/*
 * Draws a full-width Material 3 button that shows a 24 dp white spinner instead of its label while
 * a load is in progress. The loading flag is folded into the enabled state, so clicks stop during
 * loading, and the colors are adjusted so that only a caller-disabled button takes on the disabled
 * look.
 */
package app.ui.switches

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.theme.AppTheme

@Composable
fun PassLoadingButton(
    text: String = "",
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: PaddingValues = PaddingValues(vertical = 8.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = AppTheme.colors.primary,
        contentColor = Color.White,
        disabledContainerColor = AppTheme.colors.disabledContainer,
        disabledContentColor = AppTheme.colors.disabledContent     ), onClick: () -> Unit
) {

    Button(
        onClick = onClick,
        modifier = Modifier
            .padding(modifier)
            .fillMaxWidth(),
        enabled = !loading && enabled,
        shape = RoundedCornerShape(8.dp),
        // While loading the disabled button keeps its normal colors
        colors = if (!loading) colors else colors.copy(
            disabledContainerColor = colors.containerColor,
            disabledContentColor = colors.contentColor
        )
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White)
        }
        else {
            Text(
                text = text,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
