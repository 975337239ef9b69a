package app.ratepicker

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.SeekBar

/**
 * The legacy duration slider: steps through the increments of a rate. Keys left and right (or a
 * drag) move it one increment; the listener hears each change, the ends, the shortcuts passed and
 * when the user lets go.
 */
class RatePicker(context: Context) : FrameLayout(context) {

    interface Listener {
        fun onShortcutReached(shortcut: PickerItem.Shortcut)
        fun onSelectionChange(increment: Increment)
        fun onMinReached(increment: Increment)
        fun onMaxReached(increment: Increment)
        fun onSettled()

        /** The rate is shown and the picker can be used. */
        fun onReady() = Unit
    }

    private val seekBar = SeekBar(context)
    private var listener: Listener? = null
    private var logLevel = LogLevel.NONE
    private var rate: PickerRate? = null

    init {
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = select(progress)
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) { listener?.onSettled() }
        })
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /** The rate's increments, shortest first. */
    val increments: List<Increment> get() = rate?.increments ?: emptyList()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows the rate and selects its starting increment. */
    fun setRateState(state: RateState) {
        rate = state.rate
        seekBar.max = (state.rate.increments.size - 1).coerceAtLeast(0)
        val start = state.selected?.let { state.rate.increments.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        if (seekBar.progress == start) select(start) else seekBar.progress = start
        listener?.onReady()
    }

    fun selectIndex(index: Int) {
        seekBar.progress = index
    }

    /** Moves to the increment of this many minutes, when the rate has one. */
    fun scrollToDuration(minutes: Long) {
        val index = increments.indexOfFirst { it.minutes == minutes }
        if (index >= 0) seekBar.progress = index
    }

    /** Selects the first increment, bringing the slider in when [animate] is set. */
    fun selectDefaultIncrement(animate: Boolean) {
        if (seekBar.progress == 0) select(0) else seekBar.progress = 0
        if (animate) playIntroAnimation()
    }

    /** Fades the slider in. */
    fun playIntroAnimation() {
        seekBar.alpha = 0f
        seekBar.animate().alpha(1f).setDuration(500).start()
    }

    fun selectShortcut(shortcut: PickerItem.Shortcut) = scrollToShortcut(shortcut)

    fun showShortcut(shortcut: PickerItem.Shortcut) = scrollToShortcut(shortcut)

    /** Moves to the increment of the shortcut's duration, when the rate has one. */
    fun scrollToShortcut(shortcut: PickerItem.Shortcut) {
        val index = rate?.increments?.indexOfFirst { it.minutes == shortcut.minutes } ?: -1
        if (index >= 0) seekBar.progress = index
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_RIGHT -> { seekBar.progress = seekBar.progress + 1; listener?.onSettled(); true }
        KeyEvent.KEYCODE_DPAD_LEFT -> { seekBar.progress = seekBar.progress - 1; listener?.onSettled(); true }
        else -> super.onKeyUp(keyCode, event)
    }

    private fun select(index: Int) {
        val increments = rate?.increments ?: return
        val increment = increments.getOrNull(index) ?: return
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePicker", "selected $increment")
        listener?.onSelectionChange(increment)
        rate?.shortcuts?.firstOrNull { it.minutes == increment.minutes }?.let { listener?.onShortcutReached(it) }
        if (index == 0) listener?.onMinReached(increment)
        if (index == increments.size - 1) listener?.onMaxReached(increment)
    }
}
