/*
 * Colours the status bar after every successful recomposition to match the theme background, and
 * picks the icon contrast from the background's brightness.
 */
package ui.system

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import ui.theme.AppTheme

/** Gives the status bar the screen's background, with dark icons on a light background. */
@Composable
fun ScreenSystemBars() {
    val view = LocalView.current
    val background = AppTheme.colors.background
    SideEffect {
        // If the view's context is not an Activity there is no window, and nothing changes. A
        // white background (luminance 1.0) gets dark icons; one at 0.5 or below gets light icons.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.statusBarColor = background.toArgb()
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = background.luminance() > 0.5f
    }
}
