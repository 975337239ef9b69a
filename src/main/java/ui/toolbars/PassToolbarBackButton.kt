/*
 * Draws a toolbar button whose icon and description depend on three flags, and passes the click
 * callback to k3_2.h. When the caller gives no isChecked, the checked state is reported from the
 * type of the error object.
 */
package ui.toolbars

import W4.BusyState
import W4.PendingState
import a1.d_2
import a1.f_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.format.getXmlColor
import com.bluelinelabs.conductor.e_2
import f0.k3_2
import f0.o3_2

@Composable
fun PassToolbarBackButton(
    error: e_2? = null,
    isActive: Boolean = false,
    isDisabled: Boolean = false,
    isChecked: Boolean? = null,
    onCheckedChange: (Boolean) -> Unit = { },
    onClick: () -> Unit = { },
) {
    // With a null isChecked, onCheckedChange runs on every composition. It gets true only for a
    // PendingState or BusyState error.
    if (isChecked == null) onCheckedChange(error is PendingState || error is BusyState)

    // Both values are keyed on the same flags. Disabled, or checked but inactive, gives the enable
    // text and refresh icon, for example isChecked true with isActive false. Every other
    // combination gives the disable text and the x icon.
    val actionsDescription = remember(isDisabled, isChecked, isActive) {
        when {
            isDisabled || (isChecked == true && !isActive) -> R.string.pass_screen_toolbar_enable
            else -> R.string.pass_screen_toolbar_disable
        }
    }

    val iconRes = remember(isDisabled, isChecked, isActive) {
        when {
            isDisabled || (isChecked == true && !isActive) -> R.drawable.ic_refresh_white_24
            else -> R.drawable.ic_x_white_24
        }
    }

    k3_2.h(
        onClick = onClick,
    ) {
        o3_2.d(
            icon = d_2.c(iconRes),
            text = f_2.b(actionsDescription),
            color = getXmlColor(R.color.white),
        )
    }
}
