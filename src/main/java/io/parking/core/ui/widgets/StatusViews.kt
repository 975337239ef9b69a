package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.parking.core.R

/**
 * The loading, empty and error states of a list: a progress bar, or a message with an icon and, on
 * error, a retry button. Usually the empty view of an [EmptyViewRecyclerView].
 */
class StatusViews(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * What the views show: progress, nothing (the list has loaded), the empty or the error message.
     */
    enum class State { LOADING, SUCCESS_LOAD, EMPTY, ERROR }

    /**
     * Told when the retry button of the error state is tapped.
     */
    interface RefreshHandler {
        fun onRefresh()
    }

    /**
     * Implemented by screens that retry a failed load of their own.
     */
    interface RetryListener {
        fun onRetry()
    }

    private val progress = ProgressBar(context)
    private val icon = ImageView(context)
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private val retry = Button(context).apply { setText(R.string.status_views_retry) }

    private var errorText: CharSequence? = context.getString(R.string.status_views_error)
    private var errorIcon: Drawable? = null

    /**
     * Told when retry is tapped; the retry button shows only in the error state with a handler.
     */
    var refreshHandler: RefreshHandler? = null
        @JvmName("assignRefreshHandler") set(value) {
            field = value
            updateVisibility()
        }

    /**
     * The state shown; entering EMPTY or ERROR shows that state's message.
     */
    var state: State = State.LOADING
        @JvmName("assignState") set(value) {
            field = value
            when (value) {
                State.EMPTY -> setMessage(context.getString(R.string.status_views_empty), null)
                State.ERROR -> setMessage(errorText, errorIcon)
                else -> {}
            }
            updateVisibility()
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        retry.setOnClickListener { refreshHandler?.onRefresh() }
        listOf(progress, icon, message, retry).forEach {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        updateVisibility()
    }

    /**
     * Same as setting [state].
     */
    fun setState(state: State) {
        this.state = state
    }

    /**
     * Same as setting [refreshHandler].
     */
    fun setRefreshHandler(handler: RefreshHandler?) {
        refreshHandler = handler
    }

    /**
     * Shows [text] and [icon] (none if null) as the message of the current state.
     */
    fun setMessage(text: CharSequence?, icon: Drawable?) {
        message.text = text
        this.icon.setImageDrawable(icon)
        updateVisibility()
    }

    /**
     * Sets the message and icon of the error state, shown at once if that is the current state.
     */
    fun setError(text: CharSequence?, icon: Drawable?) {
        errorText = text
        errorIcon = icon
        if (state == State.ERROR) setMessage(text, icon)
    }

    /**
     * Sets the message and icon of the error state and shows it.
     */
    fun showError(text: CharSequence?, icon: Drawable?) {
        setError(text, icon)
        state = State.ERROR
    }

    private fun updateVisibility() {
        val showsMessage = state == State.EMPTY || state == State.ERROR
        progress.visibility = if (state == State.LOADING) VISIBLE else GONE
        message.visibility = if (showsMessage) VISIBLE else GONE
        icon.visibility = if (showsMessage && icon.drawable != null) VISIBLE else GONE
        retry.visibility = if (state == State.ERROR && refreshHandler != null) VISIBLE else GONE
    }
}
