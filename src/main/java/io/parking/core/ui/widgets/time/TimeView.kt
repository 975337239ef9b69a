/*
 * Shows a parking session's details as table rows (an end time or a quick-park duration, zone
 * name, zone number and space or LPN) above a child section that slides open and closed. Setters
 * push values straight into the inflated binding, so any field a setter reads must be assigned
 * before it. Construction tints the expand icon and, once the child view is laid out, shows the
 * row for the current mode and keeps recording the child's height. A tap on the toggle animates
 * the child's height between zero and that recorded height. All fields are written to a Bundle on
 * save and read back in dependency order on restore.
 */
package io.parking.core.ui.widgets.time

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.TableLayout
import androidx.core.content.ContextCompat
import app.binding.TimeViewBinding
import app.format.formatDateTimeWithZone
import app.format.formatDaysHoursMinutes
import io.parking.core.R
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * A widget for displaying times
 */
class TimeView(context: Context, attrs: AttributeSet) : TableLayout(context, attrs) {

    /**
     * Full child height in pixels, written by ChildLayoutChangeListener; toggling scales it, so it
     * stays 0 and the child opens to no height until a layout has been recorded or restored.
     */
    private var childViewHeight = 0

    /**
     * time zone id for correct date formatting
     */
    lateinit var timezone: String
    /**
     * Read at each tap and by updateIconTint; the icon is hidden only when updateIconTint runs,
     * which happens at construction and at the end of an opening animation.
     */
    var canToggle = true
    /**
     * Read only when endTime is assigned or showContainer runs, so it must be set before endTime
     * for the right row to appear.
     */
    var quickParkEnabled = false
    /**
     * Set by showContainer only when it changes a row from hidden to visible; both flags are kept
     * across save and restore.
     */
    private var endTimeContainerIsInit = false
    private var editParkingContainerIsInit = false

    /**
     * Within this class it is only written to and read from the saved state.
     */
    internal var allViewsAreInitialized = false

    /**
     * Read only by the endTime setter in quick-park mode; changing it later does not refresh the
     * shown duration until endTime is assigned again.
     */
    var startTime: OffsetDateTime? = null

    /**
     * If this value is `null`, neither the end time nor the duration will be displayed
     */
    var endTime: OffsetDateTime? = null
        set(value) {
            field = value
            // Quick-park mode always hides the end time row and shows the elapsed time instead,
            // e.g. start 10:00 and end 12:30 give 150 minutes for formatDaysHoursMinutes.
            if (quickParkEnabled) {
                viewTimeBinding.endTimeRow.root.visibility = GONE
                if (startTime != null && value != null) {
                    viewTimeBinding.quickParkRow.root.visibility = VISIBLE
                    // toMinutes drops leftover seconds, so 59 min 59 s counts as 59.
                    val minutes = Duration.between(startTime, value).toMinutes()
                    viewTimeBinding.quickParkRow.durationValue.text = formatDaysHoursMinutes(minutes, context)
                } else {
                    viewTimeBinding.quickParkRow.root.visibility = GONE
                }
            } else {
                viewTimeBinding.quickParkRow.root.visibility = GONE
                // Normal mode shows the row only for a non-null end; formatting needs timezone set
                // beforehand, and ZoneId.of throws a DateTimeException for an unknown zone id.
                viewTimeBinding.endTimeRow.root.visibility = if (value == null) GONE else VISIBLE
                value?.let {
                    viewTimeBinding.endTimeRow.label.text = resources.getString(R.string.end_time)
                    viewTimeBinding.endTimeRow.value.text = formatDateTimeWithZone(
                        it, context, ZoneId.of(timezone)
                    )
                }
            }
        }

    /**
     * Label shown in the zone name row
     */
    lateinit var zoneNameLabel: String

    /**
     * The setter also writes zoneNameLabel, which must be assigned first or the lateinit read
     * throws; the same holds for zoneNumber and spaceOrLPN below.
     */
    var zoneName: String = ""
        set(value) {
            field = value
            viewTimeBinding.zoneNameRow.label.text = zoneNameLabel
            viewTimeBinding.zoneNameRow.value.text = value
        }

    /**
     * Label shown in the zone number row
     */
    lateinit var zoneNumberLabel: String

    var zoneNumber: String = ""
        set(value) {
            field = value
            viewTimeBinding.zoneNumberRow.label.text = zoneNumberLabel
            viewTimeBinding.zoneNumberRow.value.text = value
        }

    /**
     * Label shown in the space or LPN row
     */
    lateinit var spaceOrLPNlabel: String

    var spaceOrLPN: String = ""
        set(value) {
            field = value
            viewTimeBinding.spaceOrLpnRow.label.text = spaceOrLPNlabel
            viewTimeBinding.spaceOrLpnRow.value.text = value
        }

    /**
     * Assigned once in init; every setter and listener goes through it.
     */
    var viewTimeBinding: TimeViewBinding

    init {
        viewTimeBinding = TimeViewBinding.inflate(LayoutInflater.from(context))
        addView(viewTimeBinding.root)
        // Runs before any caller can set canToggle or quickParkEnabled, so the icon starts tinted;
        // the row choice waits for the child's first layout, by which time those flags may have
        // been set.
        initListeners()
    }

    /**
     * Shows the quick park or end time row once [TimeViewBinding.childView] is laid out and then installs a
     * [ChildLayoutChangeListener] on it
     */
    private fun showContainerWhenLaidOut() {
        // If the child is already laid out with no layout pending, act now; otherwise wait for its
        // next layout.
        viewTimeBinding.childView.let { expandedView ->
            if (expandedView.isLaidOut && !expandedView.isLayoutRequested) {
                showContainer()
                viewTimeBinding.childView.addOnLayoutChangeListener(ChildLayoutChangeListener(this))
            } else {
                // One-shot listener: removing itself on the first call makes showContainer run
                // only once, after which the lasting height recorder takes over.
                expandedView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                    ) {
                        // immediately remove this listener
                        v.removeOnLayoutChangeListener(this)
                        showContainer()
                        // this@TimeView is needed because plain this here is the anonymous
                        // listener.
                        viewTimeBinding.childView.addOnLayoutChangeListener(ChildLayoutChangeListener(this@TimeView))
                    }
                })
            }
        }
    }

    private fun showContainer() {
        // Only the row for the current mode is touched, and its flag is set only on a real change
        // from hidden to visible.
        if (quickParkEnabled) {
            if (viewTimeBinding.quickParkRow.root.visibility != VISIBLE) {
                viewTimeBinding.quickParkRow.root.visibility = VISIBLE
                editParkingContainerIsInit = true
            }
        } else {
            if (viewTimeBinding.endTimeRow.root.visibility != VISIBLE) {
                viewTimeBinding.endTimeRow.root.visibility = VISIBLE
                endTimeContainerIsInit = true
            }
        }
    }

    /**
     * Tints the expand icon, or hides it when toggling is disabled.
     */
    private fun updateIconTint() {
        // MULTIPLY tints the icon with icon_color; when toggling is off the icon is hidden
        // instead, and nothing here makes it visible again.
        if (canToggle) {
            ContextCompat.getColor(context, R.color.icon_color).let { tint ->
                viewTimeBinding.expandIcon.setColorFilter(tint, PorterDuff.Mode.MULTIPLY)
            }
        } else {
            viewTimeBinding.expandIcon.visibility = GONE
        }
    }

    private fun initListeners() {
        updateIconTint()
        showContainerWhenLaidOut()
        // Taps are ignored while canToggle is false; the arrow rotation is reloaded on every tap.
        viewTimeBinding.toggleView.setOnClickListener {
            if (canToggle) {
                viewTimeBinding.expandIcon.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.rotate_arrow
                    )
                )
                toggleChildView()
            }
        }
    }

    // restores or clears the expand icon tint
    private fun setIconTintEnabled(enabled: Boolean) = when (enabled) {
        // Opening reapplies the tint through updateIconTint, which hides the icon instead when
        // toggling is off; closing removes the tint.
        true -> updateIconTint()
        false -> viewTimeBinding.expandIcon.clearColorFilter()
    }

    /**
     * Animates the child view open or closed.
     */
    fun toggleChildView() {
        // disable clicking
        viewTimeBinding.toggleView.isClickable = false

        // the ValueAnimator for the expansion/hide animation.
        val valueAnimator = if (viewTimeBinding.childView.visibility != VISIBLE) {
            // The direction comes from the child's current visibility: anything other than VISIBLE
            // opens from 0 to 1, VISIBLE closes from 1 to 0.
            ValueAnimator.ofFloat(0f, 1f)
        } else {
            ValueAnimator.ofFloat(1f, 0f)
        }
        valueAnimator.duration = 300L
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        // callback for updates to the animator
        valueAnimator.addUpdateListener { valueAnimator1: ValueAnimator ->
            val currentFraction = valueAnimator1.animatedValue as Float
            // Height follows the fraction, e.g. a recorded 240 px at 0.5 gives 120 px; the last
            // frame lands on exactly 240 or 0.
            viewTimeBinding.childView.layoutParams.height = (childViewHeight * currentFraction).toInt()
            // Without requesting layout the new height would not be applied until some other
            // layout pass.
            viewTimeBinding.childView.requestLayout()
        }
        when (viewTimeBinding.childView.visibility != VISIBLE) {
            true -> {
                // showing the view, so make it visible when the animation starts
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Made visible at the start so the growing frames are drawn.
                        viewTimeBinding.childView.visibility = VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) = Unit
                    override fun onAnimationCancel(animation: Animator) = Unit
                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        // re-enable clicking
                        viewTimeBinding.toggleView.isClickable = true
                        setIconTintEnabled(true)
                    }

                    override fun onAnimationStart(animation: Animator) = Unit
                    override fun onAnimationCancel(animation: Animator) = Unit
                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
            }
            false -> {
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        // Hidden only after the last frame so the shrinking frames stay visible;
                        // clicks come back last, which also lets the height recorder resume.
                        viewTimeBinding.childView.visibility = GONE
                        // re-enable clicking
                        viewTimeBinding.toggleView.isClickable = true
                        setIconTintEnabled(false)
                    }

                    override fun onAnimationStart(animation: Animator) = Unit
                    override fun onAnimationCancel(animation: Animator) = Unit
                    override fun onAnimationRepeat(animation: Animator) = Unit
                })
            }
        }
        // start
        valueAnimator.start()
    }

    /**
     * A non-Bundle state goes to super unchanged; a Bundle restores super's state first, then the
     * fields.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as? Bundle)?.run {
            super.onRestoreInstanceState(getParcelable(K_SUPER_STATE))
            timezone = getString(K_TIME_ZONE_ID) ?: ""
            startTime = getString(K_START_TIME)?.let(OffsetDateTime::parse)
            quickParkEnabled = getBoolean(K_QUICK_PART_ENABLED)
            // This setter reads timezone, startTime and quickParkEnabled, so they are restored
            // before it.
            endTime = getString(K_END_TIME)?.let(OffsetDateTime::parse)
            zoneNameLabel = getString(K_ZONE_NAME_TITLE) ?: ""
            zoneName = getString(K_ZONE_NAME_VALUE) ?: ""
            zoneNumberLabel = getString(K_ZONE_NUMBER_TITLE) ?: ""
            zoneNumber = getString(K_ZONE_NUMBER_VALUE) ?: ""
            spaceOrLPNlabel = getString(K_SPACE_OR_LPN_TITLE) ?: ""
            spaceOrLPN = getString(K_SPACE_OR_LPN_VALUE) ?: ""
            // Restoring canToggle does not rerun updateIconTint, so the icon's look stays as it
            // was set up at construction.
            canToggle = getBoolean(K_CAN_TOGGLE)
            // Restoring the height lets the child open correctly before any new layout is
            // recorded.
            childViewHeight = getInt(K_EXPANDED_CHILD_VIEW_HEIGHT)
            endTimeContainerIsInit = getBoolean(K_END_TIME_CONTAINER_ISINIT)
            editParkingContainerIsInit = getBoolean(K_EDIT_PARKING_CONTAINER_ISINIT)
            allViewsAreInitialized = getBoolean(K_ALL_VIEWS_ARE_INITIALIZED)
        } ?: super.onRestoreInstanceState(state)
    }

    /**
     * Times are saved as ISO offset strings that OffsetDateTime.parse reads back; timezone and all
     * three labels must be set before saving, as reading an unset lateinit property throws.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return Bundle().apply {
            putParcelable(K_SUPER_STATE, super.onSaveInstanceState())
            putString(K_TIME_ZONE_ID, timezone)
            putString(K_START_TIME, startTime?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            putString(K_END_TIME, endTime?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            putString(K_ZONE_NAME_TITLE, zoneNameLabel)
            putString(K_ZONE_NAME_VALUE, zoneName)
            putString(K_ZONE_NUMBER_TITLE, zoneNumberLabel)
            putString(K_ZONE_NUMBER_VALUE, zoneNumber)
            putString(K_SPACE_OR_LPN_TITLE, spaceOrLPNlabel)
            putString(K_SPACE_OR_LPN_VALUE, spaceOrLPN)
            putBoolean(K_CAN_TOGGLE, canToggle)
            putBoolean(K_QUICK_PART_ENABLED, quickParkEnabled)
            putInt(K_EXPANDED_CHILD_VIEW_HEIGHT, childViewHeight)
            putBoolean(K_END_TIME_CONTAINER_ISINIT, endTimeContainerIsInit)
            putBoolean(K_EDIT_PARKING_CONTAINER_ISINIT, editParkingContainerIsInit)
            putBoolean(K_ALL_VIEWS_ARE_INITIALIZED, allViewsAreInitialized)
        }
    }

    /**
     * Shows the end time row if it has not been initialized yet, hides it otherwise.
     */
    private class EndTimeVisibilityRunnable(private val view: TimeView) : Runnable {
        /**
         * The flag is read when run, not when the runnable is built, so it sees the latest value.
         */
        override fun run() = view.viewTimeBinding.endTimeRow.root
            .let { it.visibility = if (!view.endTimeContainerIsInit) View.VISIBLE else View.GONE }
    }

    /** Keeps the details' full height, which opening them animates to; heights in between are skipped. */
    private class ChildLayoutChangeListener(private val view: TimeView) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Clicks are off only while animating, so in-between heights are skipped, and the zero
            // height of a hidden child is ignored too, keeping e.g. 240 after closing.
            if (view.viewTimeBinding.toggleView.isClickable && bottom > top) view.childViewHeight = bottom - top
        }
    }

    /**
     * Bundle keys for save and restore; renaming one makes older saved state fall back to null,
     * false or 0 for that field.
     */
    companion object {
        private const val K_SUPER_STATE = "super_state"
        private const val K_TIME_ZONE_ID = "timezone"
        private const val K_START_TIME = "start_time"
        private const val K_END_TIME = "end_time"
        private const val K_ZONE_NAME_TITLE = "zone_name_label"
        private const val K_ZONE_NAME_VALUE = "zone_name"
        private const val K_ZONE_NUMBER_TITLE = "zone_number_label"
        private const val K_ZONE_NUMBER_VALUE = "zone_number"
        private const val K_SPACE_OR_LPN_TITLE = "space_or_lpn_label"
        private const val K_SPACE_OR_LPN_VALUE = "space_or_lpn"
        private const val K_CAN_TOGGLE = "can_toggle"
        private const val K_QUICK_PART_ENABLED = "quick_part_enabled"
        private const val K_EXPANDED_CHILD_VIEW_HEIGHT = "child_view_o_height"
        private const val K_END_TIME_CONTAINER_ISINIT = "end_time_container_isInit"
        private const val K_EDIT_PARKING_CONTAINER_ISINIT = "edit_parking_container_isInit"
        private const val K_ALL_VIEWS_ARE_INITIALIZED = "all_views_are_init"
    }
}
