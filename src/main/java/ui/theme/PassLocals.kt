/*
 * Shared Compose theme defaults: a base text style without font padding, and a typography local
 * that fails fast when read outside a provider.
 */
package ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle

val defaultTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

val localTypography = staticCompositionLocalOf<PassTypography> {
    error("No typography provided!")
}
