/*
 * Hosts a fragment that lets the user pick a parking duration in minutes, using hour and minute
 * counters, an optional dial, and a row of shortcuts. All inputs funnel into setDuration, which
 * clamps the value and posts it to one shared LiveData. A single observer, onDurationChanged,
 * redraws the counters, enables or hides their arrows, syncs the shortcut picker, and shows a hint
 * at the maximum. Bundle arguments written by newInstance are read in onViewCreated before any
 * picker is built, because the counters, dial and type selector all read the increments, bounds,
 * creation time and time zone.
 */
package ui.session.ratepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.binding.RatePickerV3Binding
import app.picker.ItemPicker
import app.format.parseIsoDateTime
import app.format.parseMarkup
import app.format.toIsoString
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import hint.HintTiming
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.rate.Rate
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.widgets.picker.shortcut.V3ShortcutPicker
import org.threeten.bp.OffsetDateTime
import ui.base.BaseController
import ui.session.composables.RatePickerDial
import ui.session.composables.TypeSelector
import ui.session.selector.TypeSelectorOptions.RatePickerStyle
import ui.theme.PassTheme
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RatePickerV3Fragment : BaseController() {

    private var binding: RatePickerV3Binding? = null

    /**
     * Holds the selected total in minutes; it starts as null, and the observer ignores null, so
     * nothing is drawn until a first value is posted.
     */
    private var duration = MutableLiveData<Long?>(null)

    /**
     * Allowed durations in minutes, which must be in ascending order: the first and last entries
     * become the bounds, and the hour search takes the first value that is at least a target or
     * the last value that is at most a target.
     */
    private lateinit var increments: LongArray
    private lateinit var createdAt: OffsetDateTime
    private lateinit var timeZone: String
    /**
     * Bounds copied from the first and last increment by setupCounters; they stay 0 when there are
     * no increments.
     */
    private var minValue = 0L
    private var maxValue = 0L

    /**
     * Set only when shortcuts exist, so onDurationChanged updates the shortcut picker only in that
     * case.
     */
    private var shortcutPicker: V3ShortcutPicker? = null

    @Inject
    lateinit var userSettings: UserSettingsProvider

    @Inject
    lateinit var preferences: AppPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RatePickerV3Binding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        // Releases the view references; after this, requireBinding throws, and the observer is
        // already detached because it is bound to viewLifecycleOwner.
        binding = null
        shortcutPicker = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observing with the view lifecycle ties updates to this view instance, so a recreated
        // view registers a fresh observer.
        duration.observe(viewLifecycleOwner, durationObserver)

        try {
            arguments?.getLongArray(KEY_INCREMENTS)
        } catch (ex: Exception) {
            Firebase.crashlytics.recordException(ex)
        }


        increments = arguments?.getLongArray(KEY_INCREMENTS) ?: longArrayOf()
        createdAt =
            parseIsoDateTime(arguments?.getString(KEY_RATE_CREATED_AT) ?: "")
        timeZone = arguments?.getString(KEY_RATE_TIMEZONE) ?: ""
        // Without increments the counters are hidden and minValue and maxValue stay 0, so the only
        // starting value can come from the first shortcut in initShortcuts.
        if (increments.isNotEmpty()) {
            setupCounters()
        } else {
            requireBinding().hours.root.visibility = View.GONE
            requireBinding().minutes.root.visibility = View.GONE
        }

        // The dial and the type selector are built only when this preference is on; otherwise only
        // the counters and shortcuts are shown.
        if (preferences.isRatePickerDialEnabled) {
            initRatePickerDial()
            initRatePickerTypeSelector()
        }

        initShortcuts()
        bindShortcutListener()
    }

    private fun initShortcuts() {
        val shortcutList =
            arguments?.getParcelableArrayList<Rate.Shortcut>(
                KEY_SHORTCUTS
            ) ?: arrayListOf()

        if (shortcutList.isNotEmpty()) {
            shortcutPicker = requireBinding().shortcutPicker
            val commercialZone = arguments?.getBoolean(KEY_COMMERCIAL_ZONE) ?: false
            requireBinding().shortcutPicker.setShortcuts(shortcutList, commercialZone)

            // Increments take priority for the starting value (setupCounters posts minValue); the
            // first shortcut seeds the duration only when there are no increments.
            if (increments.isEmpty()) {
                setDuration(shortcutList.first().duration)
            }
        } else {
            requireBinding().shortcutPicker.visibility = View.GONE
        }
    }

    private fun bindShortcutListener() {
        requireBinding().shortcutPicker.setListener(object :
            ItemPicker.PickerItemCallback<Rate.Shortcut> {

            override fun onSelectionCleared() {}

            // Selecting a shortcut goes through setDuration like every other input, so the same
            // clamping and observer path apply.
            override fun onItemSelected(item: Rate.Shortcut) {
                setDuration(item.duration)
            }
        })
    }

    private fun setupCounters() {
        requireBinding().run {
            hours.label.text = parseMarkup(
                resources.getQuantityString(
                    R.plurals.unit_hours, 23
                )
            )
            minutes.label.text = parseMarkup(
                resources.getQuantityString(
                    R.plurals.unit_minutes, 59
                )
            )

            hours.up.setOnClickListener(hourClickListener)
            hours.down.setOnClickListener(hourClickListener)
            minutes.up.setOnClickListener(minuteClickListener)
            minutes.down.setOnClickListener(minuteClickListener)

            // For example, increments [15, 30, 60, 120] give minValue 15 and maxValue 120, and the
            // counters start at 0 h 15 min.
            minValue = increments.first()
            maxValue = increments.last()
            setDuration(minValue)

            if (arguments?.getBoolean(KEY_COMMERCIAL_ZONE) == true) {

                val whiteUpArrow =
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_up_white, null)
                val whiteDownArrow =
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_down_white, null)

                val whiteCircle =
                    ResourcesCompat.getDrawable(resources, R.drawable.bg_white_circle, null)

                hours.upIcon.setImageDrawable(whiteUpArrow)
                hours.downIcon.setImageDrawable(whiteDownArrow)
                hours.background.background = whiteCircle

                minutes.upIcon.setImageDrawable(whiteUpArrow)
                minutes.downIcon.setImageDrawable(whiteDownArrow)
                minutes.background.background = whiteCircle
            }

            // Alpha 0 hides the counters but keeps their views in place, unlike the GONE used when
            // there are no increments.
            if (arguments?.getBoolean(KEY_HIDE_COUNTERS) == true) {
                hours.root.alpha = 0f
                minutes.root.alpha = 0f
            }
        }
    }

    private fun initRatePickerDial() {
        requireBinding().dialCompose.apply {

            // The composition is disposed when the view tree's lifecycle is destroyed, so it does
            // not outlive this fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    // The dial reads the same duration LiveData that the counters update, so both
                    // stay in step; its starting value falls back to minValue while duration is
                    // still null.
                    RatePickerDial(
                        modifier = Modifier
                            .size(250.dp),

                        createdAt = createdAt,
                        timeZone = timeZone,
                        currentSelectedDuration = duration,
                        initialDuration = duration.value ?: minValue,
                        minDuration = minValue,
                        maxDuration = maxValue,
                        onTimeSelected = { angle ->
                            val selectedDuration = angle.toLong()
                            if (selectedDuration in increments) {
                                // The dial's value is accepted only when it exactly matches an
                                // allowed increment; any other value is dropped instead of being
                                // rounded.
                                setDuration(selectedDuration)
                            }
                        },
                    )
                }
            }
        }
    }

    private fun initRatePickerTypeSelector() {

        val useRatePickerButtons = userSettings.useRatePickerButtons
        requireBinding().run {
            // The saved setting decides which control is visible first; the dial and the button
            // container are always shown in opposite states.
            ratePickerDial.setVisibility(if (useRatePickerButtons) View.GONE else View.VISIBLE)

            ratepickerButtons.setVisibility(if (!useRatePickerButtons) View.GONE else View.VISIBLE)
        }

        requireBinding().typeSelectorCompose.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    TypeSelector(
                        useRatePickerButtons,
                        createdAt,
                        timeZone,
                        duration,
                        onClick = { type ->
                            if (type == RatePickerStyle.DIAL) {
                                // Choosing the dial saves the choice and calls setContent again,
                                // because choosing buttons disposed the dial's composition.
                                userSettings.useRatePickerButtons = false
                                initRatePickerDial()
                            } else {
                                userSettings.useRatePickerButtons = true
                                requireBinding().dialCompose.disposeComposition()
                            }

                            requireBinding().run {
                                ratePickerDial.setVisibility(
                                    if (type != RatePickerStyle.DIAL)
                                        View.GONE else View.VISIBLE
                                )

                                ratepickerButtons.setVisibility(
                                    if (type == RatePickerStyle.BUTTONS)
                                        View.VISIBLE else View.GONE
                                )
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Every duration post ends up here; the observer is created once per fragment instance and
     * reused on each view creation.
     */
    private val durationObserver = Observer<Long?> { duration ->
        onDurationChanged(duration)
    }

    /**
     * Callbacks
     */
    private val hourClickListener = View.OnClickListener { view ->
        onHoursButtonClick(view)
    }

    private val minuteClickListener = View.OnClickListener { view ->
        onMinuteButtonClick(view)
    }

    /**
     * Handlers
     */
    private fun onHoursButtonClick(view: View) {
        when (view.id) {
            R.id.up -> increment(IncrementUnit.HOURS)
            R.id.down -> decrement(IncrementUnit.HOURS)
        }
    }

    private fun onMinuteButtonClick(view: View) {
        when (view.id) {

            R.id.up -> increment(IncrementUnit.MINUTES)
            R.id.down -> decrement(IncrementUnit.MINUTES)
        }
    }

    /**
     * The duration value is asserted non-null; it is non-null once setupCounters has posted
     * minValue and that post has been delivered. Nothing happens when the current value is already
     * the last increment.
     */
    private fun increment(unit: IncrementUnit) {
        val currentDuration = duration.value!!

        val position = increments.indexOf(currentDuration)
        if (position < increments.lastIndex) {

            val result = when (unit) {
                // Hours step by 60 minutes. With [15, 30, 45, 60, 90, 120] and a current value of
                // 45, 105 is not in the list, so the fallback below picks the first value of at
                // least 105, which is 120.
                IncrementUnit.HOURS -> increments.indexOf(currentDuration + 60)
                // Minutes step to the next increment, not by one minute; if the current value is
                // not in the list, the position is -1 and the step lands on index 0.
                IncrementUnit.MINUTES -> position + 1
            }

            if (result != -1)
                setDuration(increments[result])
            else {
                when (unit) {
                    IncrementUnit.HOURS -> {
                        // When no increment reaches current + 60, the value jumps to maxValue.
                        val firstGreaterOrAny =
                            increments.indexOfFirst { it >= currentDuration + 60 }
                        if (firstGreaterOrAny != -1)
                            setDuration(increments[firstGreaterOrAny])
                        else
                            setDuration(
                                maxValue
                            )//we weren't close enough to an increment while incrementing
                    }

                    IncrementUnit.MINUTES -> {

                        setDuration(
                            maxValue
                        )//we weren't close enough to an increment value while incrementing
                    }
                }
            }
        }
    }

    /**
     * This mirrors increment. Nothing happens when the current value is the first increment or is
     * not in the list, since indexOf then returns 0 or -1.
     */
    private fun decrement(unit: IncrementUnit) {
        val currentDuration = duration.value!!

        val position = increments.indexOf(currentDuration)
        if (position > 0) {

            val result = when (unit) {
                IncrementUnit.HOURS -> increments.indexOf(currentDuration - 60)
                IncrementUnit.MINUTES -> position - 1
            }

            if (result != -1)
                setDuration(increments[result])
            else {
                when (unit) {
                    IncrementUnit.HOURS -> {
                        // With [15, 30, 45, 60, 90, 120] and a current value of 60, 0 is not
                        // present and no value is at or below 0, so the result falls back to
                        // minValue, 15.
                        val lastGreaterOfLast =
                            increments.indexOfLast { it <= currentDuration - 60 }
                        if (lastGreaterOfLast != -1)
                            setDuration(increments[lastGreaterOfLast])
                        else
                            setDuration(
                                minValue
                            )//we weren't close enough to an increment value while decrementing
                    }

                    IncrementUnit.MINUTES -> {
                        setDuration(
                            minValue
                        )//we weren't close enough to an increment value while decrementing
                    }
                }
            }
        }
    }

    private fun onDurationChanged(totalMinutes: Long?) {
        if (totalMinutes == null)
            return
        shortcutPicker?.setDuration(totalMinutes)

        // The total is split into whole hours and leftover minutes: 135 shows as 2 and 15.
        val hours = TimeUnit.MINUTES.toHours(totalMinutes)
        requireBinding().hours.value.text = hours.toString()

        val minutes = totalMinutes % 60
        requireBinding().minutes.value.text = minutes.toString()

        // The hour arrows compare whole hours, so with a maximum of 150 (2 h) and a value of 135
        // the hour up arrow is off while the minute up arrow stays on.
        updateHourButtons(
            up = hours < TimeUnit.MINUTES.toHours(maxValue),
            down = hours > TimeUnit.MINUTES.toHours(minValue)
        )
        updateMinuteButtons(
            up = totalMinutes < maxValue,
            down = totalMinutes > minValue
        )

        // The hint appears each time the duration equals maxValue, including when a clamped value
        // from the dial or a shortcut lands on it.
        if (totalMinutes == maxValue) {
            showHintThenHide()
        }
    }

    /**
     * A disabled arrow is also made fully transparent, so it vanishes rather than greying out;
     * updateMinuteButtons does the same for the minute arrows.
     */
    private fun updateHourButtons(up: Boolean, down: Boolean) {
        requireBinding().run {
            hours.up.isEnabled = up
            hours.up.alpha = if (up) 1f else 0f
            hours.down.isEnabled = down
            hours.down.alpha = if (down) 1f else 0f
        }
    }

    private fun updateMinuteButtons(up: Boolean, down: Boolean) {
        requireBinding().run {
            minutes.up.isEnabled = up
            minutes.up.alpha = if (up) 1f else 0f
            minutes.down.isEnabled = down
            minutes.down.alpha = if (down) 1f else 0f
        }
    }

    /**
     * The hint card is looked up on each call; if the view is gone or the layout has no card with
     * that id, nothing is shown.
     */
    private fun showHintThenHide() {
        val hint = view?.findViewById<CardView>(R.id.hint)
        if (hint != null) {
            hint.visibility = View.VISIBLE
            // The hide is posted on the card itself and sets it to INVISIBLE, so the card keeps
            // its space in the layout after it hides.
            hint.postDelayed({ hint.let { hideView(it) } }, HintTiming().toMillis())
        }
    }

    private fun hideView(it: View) {
        it.visibility = View.INVISIBLE
    }

    /**
     * This throws if called outside the window between onCreateView and onDestroyView.
     */
    private fun requireBinding(): RatePickerV3Binding {
        return binding!!
    }

    /**
     * When there are increments, every duration is clamped to the first and last increment before
     * it is posted. postValue
     * delivers later on the main thread, and several posts before delivery collapse into the last
     * one.
     */
    fun setDuration(value: Long?) {
        //post adjusted value
        duration.postValue(
            if (::increments.isInitialized && increments.isEmpty()) value
            else value?.coerceIn(minValue, maxValue)
        )
    }

    /**
     * Exposes the same MutableLiveData object that the fragment posts to.
     */
    val duration2 get() = duration


    private enum class IncrementUnit {
        HOURS, MINUTES
    }

    companion object {
        const val KEY_INCREMENTS = "INCREMENTS"
        const val KEY_RATE_CREATED_AT = "RATE_CREATED_AT"
        const val KEY_RATE_TIMEZONE = "RATE_TIMEZONE"
        const val KEY_COMMERCIAL_ZONE = "isCommercialZoneSelected"
        const val KEY_HIDE_COUNTERS = "HIDE_COUNTERS"
        const val KEY_SHORTCUTS = "SHORTCUTS"

        /**
         * Packs every setting into the arguments bundle so the fragment can be recreated from it.
         * createdAt is stored as an ISO string and parsed back in onViewCreated, and the defaults
         * give no increments and no shortcuts.
         */
        fun newInstance(
            createdAt: OffsetDateTime = OffsetDateTime.now(),
            timezone: String = "",
            increments: LongArray = longArrayOf(),
            shortcuts: ArrayList<Rate.Shortcut>? = arrayListOf(),
            isCommercialZoneSelected: Boolean = false,
            hideCounters: Boolean = false,
        ): RatePickerV3Fragment {
            return RatePickerV3Fragment().apply {
                val args = Bundle().apply {
                    putString(KEY_RATE_CREATED_AT, toIsoString(createdAt))
                    putString(KEY_RATE_TIMEZONE, timezone)
                    putLongArray(KEY_INCREMENTS, increments)
                    putParcelableArrayList(KEY_SHORTCUTS, shortcuts)
                    putBoolean(KEY_COMMERCIAL_ZONE, isCommercialZoneSelected)
                    putBoolean(KEY_HIDE_COUNTERS, hideCounters)
                }

                arguments = args
            }
        }
    }
}
