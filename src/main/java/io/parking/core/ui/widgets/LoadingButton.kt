package io.parking.core.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton

/**
 * A button that gives way to a progress indicator, and can't be clicked, while it is loading.
 */
class LoadingButton(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * The inner button: click listeners go on it. Nullable because [setEnabled] can run before it
     * exists, while the frame is being constructed.
     */
    val button: AppCompatButton? = AppCompatButton(context)

    private val progress = ProgressBar(context).apply { visibility = GONE }

    private var loading = false

    /**
     * Label of the inner button; the layout's `android:text` is the first one.
     */
    var buttonText: CharSequence?
        get() = button?.text
        @JvmName("assignButtonText") set(value) {
            button?.text = value
        }

    /**
     * Background colour of the inner button.
     */
    @get:ColorInt
    var buttonColor: Int
        get() = button?.backgroundTintList?.defaultColor ?: 0
        @JvmName("assignButtonColor") set(@ColorInt value) {
            button?.backgroundTintList = ColorStateList.valueOf(value)
        }

    init {
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        buttonText = attributes.getText(0)
        attributes.recycle()
    }

    /**
     * Same as setting [buttonText].
     */
    fun setButtonText(text: CharSequence?) {
        buttonText = text
    }

    /**
     * Same as setting [buttonColor].
     */
    fun setButtonColor(@ColorInt color: Int) {
        buttonColor = color
    }

    /**
     * While [loading], hides the button behind a progress indicator and disables it.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        progress.visibility = if (loading) VISIBLE else GONE
        button?.visibility = if (loading) INVISIBLE else VISIBLE
        button?.isEnabled = isEnabled && !loading
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        button?.isEnabled = enabled && !loading
    }
}
