package widgets

import android.widget.ImageView

/** Shows the image in its own colours: any tint set on the view is removed. */
fun ImageView.clearTint() {
    imageTintList = null
}
