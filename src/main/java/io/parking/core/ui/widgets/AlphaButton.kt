package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that fades to half opacity while it is pressed or disabled.
 */
class AlphaButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        alpha = if (isPressed || !isEnabled) DIMMED_ALPHA else 1f
    }

    private companion object {
        const val DIMMED_ALPHA = 0.5f
    }
}
