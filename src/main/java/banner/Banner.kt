package banner

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.google.android.material.snackbar.Snackbar

/**
 * A banner over a screen: its text, background, text colour and icon, how long it shows (ms),
 * what a tap on it does, and the colour of its close button.
 */
data class Banner(
    val message: String,
    @DrawableRes val background: Int,
    @ColorRes val textColor: Int,
    @DrawableRes val icon: Int,
    val durationMillis: Long,
    val listener: (Snackbar) -> Unit = {},
    @ColorRes val showCloseButton: Int? = null
)
