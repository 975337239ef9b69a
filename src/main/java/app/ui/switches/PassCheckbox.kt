/*
 * Wraps the Material 3 Checkbox with theme-derived default colors and an adjustable minimum touch
 * target, passing state and callbacks straight through.
 */
package app.ui.switches

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

/**
 * The default colors read AppTheme.colors during composition, so they follow the current theme.
 * They are passed by position, so their order must match the CheckboxColors constructor. Disabled
 * states reuse primary or outline at 30% alpha.
 */
@Composable
fun PassCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxColors(
        AppTheme.colors.onPrimary,
        Color.Transparent,
        AppTheme.colors.primary,
        Color.Transparent,
        AppTheme.colors.primary.copy(alpha = 0.3f),
        Color.Transparent,
        Color.Transparent,
        AppTheme.colors.primary,
        AppTheme.colors.outline,
        AppTheme.colors.primary.copy(alpha = 0.3f),
        AppTheme.colors.outline.copy(alpha = 0.3f),
        Color.Transparent
    ),
    size: Dp = 42.dp,
    interactionSource: MutableInteractionSource? = null,
) {
    // Sets the checkbox's minimum touch target to the given size
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides size) {
        // Arguments go positionally in Checkbox's own parameter order. With the default size, the
        // touch target is at least 42dp instead of Material's usual 48dp.
        Checkbox(checked, onCheckedChange, modifier, enabled, colors, interactionSource)
    }
}
