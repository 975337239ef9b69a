package app.views

import android.widget.ImageView

object ViewUtils {
    /** Shows the image as a disabled control: faded. */
    fun disableTint(imageView: ImageView) {
        imageView.imageAlpha = 128
    }
}
