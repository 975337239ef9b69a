/*
 * A Material 3 text button whose content colour comes from the app theme's primary colour.
 */
package buttons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ui.theme.AppTheme

/** A text button in the theme's primary colour. */
@Composable
fun PassTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Only the content colour is overridden; the other colours keep the text button defaults.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.textButtonColors(contentColor = AppTheme.colors.primary),
        content = content
    )
}
