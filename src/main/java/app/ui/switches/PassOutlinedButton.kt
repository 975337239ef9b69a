/*
 * Draws a full-width outlined button with a 2 dp border, optional leading and trailing icons
 * around a text label, and a spinner instead of that content while loading. All default colors
 * come from getXmlColor resource ids, and one id is shared by the border, the text, the spinner
 * and the content colors. As in PassLoadingButton, the loading and enabled flags combine into a
 * single enabled state.
 */
package app.ui.switches

import io.parking.core.R
import app.format.getXmlColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PassOutLinedButton(
    text: String = "",
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: Int? = null,
    trailingIcon: Int? = null,
    leadingIconTint: Color? = null,
    trailingIconTint: Color? = null,
    borderColor: Color = getXmlColor(2131099673),
    contentColor: Color = getXmlColor(2131099673),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = getXmlColor(2131100573),
        contentColor = getXmlColor(2131099673),
        disabledContainerColor = getXmlColor(2131100573),
        disabledContentColor = getXmlColor(2131099673)    ), onClick: () -> Unit
) {

    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .padding(bottom = 8.dp)
            .fillMaxWidth(),
        enabled = !loading && enabled,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(2.dp, borderColor),
        colors = colors
    ) {
        if (loading) {
            // The spinner color is fixed to one resource and ignores both contentColor and colors.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = getXmlColor(2131099673)
            )
        }
        else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The leading icon is an Image, so with a null leadingIconTint no filter is
                // applied and the drawable keeps its own colors.
                leadingIcon?.let {
                    Image(
                        painter = painterResource(it),
                        contentDescription = stringResource(R.string.icon),
                        modifier = Modifier.padding(end = 8.dp),
                        colorFilter = leadingIconTint?.let { tint -> ColorFilter.tint(tint) }
                    )
                }
                // An explicit color on Text overrides the content color that colors provides, so
                // the label keeps contentColor even when the button is disabled.
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                // The trailing icon is an Icon; with a null tint it falls back to
                // LocalContentColor, the content color the button takes from colors, unlike the
                // untinted leading icon.
                trailingIcon?.let {
                    Icon(
                        painter = painterResource(it),
                        contentDescription = stringResource(R.string.icon),
                        modifier = Modifier.padding(start = 8.dp),
                        tint = trailingIconTint ?: LocalContentColor.current
                    )
                }
            }
        }
    }
}
