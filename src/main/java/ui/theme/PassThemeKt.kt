/*
 * Wraps content in a MaterialTheme whose light color scheme is derived from passColorsProvider. It
 * then provides typography, dimensions, colors, shapes, selection colors and a default text style
 * through composition locals, so reads of localTypography succeed inside it.
 */
package ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun PassTheme(content: @Composable () -> Unit) {
    val colors = passColorsProvider()
    // The selection handle uses the primary color, and the selection highlight uses primary at 30%
    // alpha.
    val selectionColors = TextSelectionColors(
        handleColor = colors.primary,
        backgroundColor = colors.primary.copy(alpha = 0.3f)
    )
    val typography = PassTypography()
    // Only the listed color roles are overridden; every other role keeps the lightColorScheme
    // default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colors.primary,
            primaryContainer = colors.primary.copy(alpha = 0.3f),
            tertiaryContainer = colors.primary.copy(alpha = 0.3f),
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.primary.copy(alpha = 0.1f)
        ),
        content = {
            CompositionLocalProvider(
                localTypography provides typography,
                LocalPassDimensions provides PassDimensions(),
                LocalPassColors provides colors,
                LocalPassShapes provides PassShapes(),
                LocalTextSelectionColors provides selectionColors,
                LocalTextStyle provides typography.regularText
            ) {
                // Because LocalTextStyle is set to regularText, text without an explicit style
                // renders at 16sp with a 20sp line height.
                content()
            }
        }
    )
}
