/*
 * Shows a platform SwitchCompat inside Compose. The factory builds the view once and installs its
 * listener, and the update block reapplies checked, enabled, tints and label on each recomposition
 * so the view follows caller state. Toggle events reach the latest callback through remembered
 * state, and switchTintColors builds the state-keyed tint lists.
 */
package app.ui.switches

import android.content.res.ColorStateList
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import ui.theme.AppTheme

@Composable
fun PassSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    thumbColors: ColorStateList =
        switchTintColors(
            AppTheme.colors.primary,
            AppTheme.colors.surface,
            AppTheme.colors.primary.copy(0.3f),
            AppTheme.colors.surface.copy(0.3f),
        ),

    trackColors: ColorStateList =
        switchTintColors(
            AppTheme.colors.secondary,
            AppTheme.colors.surface.copy(0.3f),
            AppTheme.colors.secondary.copy(0.3f),
            AppTheme.colors.surface.copy(0.15f),
        ),
) {
    fun dispatchCheckedChange(
        onCheckedChange: (Boolean) -> Unit,
        view: CompoundButton,
        checked: Boolean,
    ) {
        onCheckedChange(checked)
    }

    // The listener is installed only once, in the factory, so it reads this holder's value to call
    // whichever callback the latest recomposition passed in.
    val currentOnCheckedChange = rememberUpdatedState(onCheckedChange)

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SwitchCompat(ctx).apply {
                // These values are set before the listener is attached, so setting the initial
                // checked state does not call the callback.
                isChecked = checked
                isEnabled = enabled
                setOnCheckedChangeListener { view, isChecked ->
                    dispatchCheckedChange(currentOnCheckedChange.value, view, isChecked)
                }
                thumbTintList = thumbColors
                trackTintList = trackColors
                // TextView's minWidth and minHeight and View's minimumWidth and minimumHeight are
                // separate limits, and all four are zeroed so only the modifier and content set
                // the size.
                minWidth = 0
                minHeight = 0
                minimumHeight = 0
                minimumWidth = 0
            }
        },
        update = { sw ->
            sw.isChecked = checked
            sw.isEnabled = enabled
            sw.thumbTintList = thumbColors
            sw.trackTintList = trackColors
            sw.contentDescription = label
        },
    )
}

/**
 * ColorStateList picks the first row whose states all match, and a negative attribute means that
 * state must be absent. For a disabled, checked switch the third row wins, so the default thumb
 * takes primary at 0.3 alpha.
 */
fun switchTintColors(
    checkedColor: Color,
    uncheckedColor: Color,
    thumbDisabled: Color,
    trackDisabled: Color,
): ColorStateList =
    ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled),
        ),
        intArrayOf(
            checkedColor.toArgb(),
            uncheckedColor.toArgb(),
            thumbDisabled.toArgb(),
            trackDisabled.toArgb(),
        ),
    )
