/*
 * Defines the app's theme values, with colours taken from colour resources and default dimensions,
 * shapes and spacing, and exposes them through composition locals that AppTheme reads. Colours
 * have no fallback, so a PassColors, such as the one passColorsProvider builds, must be provided
 * before any composable reads them. Dimensions and shapes fall back to their defaults when nothing
 * is provided.
 */
package ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.parking.core.R

/** The app's colours, taken from its colour resources by [passColorsProvider]. */
data class PassColors(
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val onPrimary: Color,
    val onSurface: Color,
    val error: Color,
    val outline: Color,
    val iconTint: Color,
    val disabledContainer: Color,
    val disabledContent: Color
)

data class PassDimensions(val padding: Dp = 16.dp)

data class PassShapes(val medium: Shape = RoundedCornerShape(8.dp))

data class PassSpacing(
    val small: Dp = 8.dp,
    val medium: Dp = 16.dp,
    val screenPadding: Dp = 16.dp,
    val screenBottomPadding: Dp = 24.dp
)

/**
 * There is no default here: reading the colours where no PassColors is provided throws, unlike the
 * dimensions and shapes locals below.
 */
val LocalPassColors = staticCompositionLocalOf<PassColors> { error("No colors provided!") }
val LocalPassDimensions = staticCompositionLocalOf { PassDimensions() }
val LocalPassShapes = staticCompositionLocalOf { PassShapes() }

/**
 * Reads colour resources, so it must be called during composition and uses the resources of the
 * current configuration.
 */
@Composable
fun passColorsProvider() = PassColors(
    primary = colorResource(R.color.colorPrimary),
    secondary = colorResource(R.color.accent),
    background = colorResource(R.color.background_white),
    surface = colorResource(R.color.white),
    onPrimary = colorResource(R.color.text_white),
    onSurface = colorResource(R.color.black),
    error = colorResource(R.color.label_color_error),
    outline = colorResource(R.color.grey),
    iconTint = colorResource(R.color.label_color),
    disabledContainer = colorResource(R.color.button_disable),
    disabledContent = colorResource(R.color.button_text_color_disabled)
)

/** What [PassTheme] provides, read inside it. */
object AppTheme {
    val colors: PassColors
        @Composable @ReadOnlyComposable get() = LocalPassColors.current
    val dimensions: PassDimensions
        @Composable @ReadOnlyComposable get() = LocalPassDimensions.current
    val shapes: PassShapes
        @Composable @ReadOnlyComposable get() = LocalPassShapes.current
    val typography: PassTypography
        @Composable @ReadOnlyComposable get() = localTypography.current
    // A plain value rather than a composition local, so every screen gets the same spacing and no
    // provider can override it.
    val spacing = PassSpacing()
}
