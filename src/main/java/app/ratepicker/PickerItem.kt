package app.ratepicker

/** What the rate picker steps through: the rate's increments, with its shortcuts marked among them. */
sealed class PickerItem {
    /** A shortcut of the rate: a duration in minutes with its label. */
    data class Shortcut(val minutes: Long, val label: String?) : PickerItem()
}

/**
 * One step of the picker: a duration in minutes and its parking fee; [step] is how far it is from
 * the one before, [shortcuts] those of its duration, and a step that can't be bought is not
 * [isSelectable].
 */
data class Increment(
    val minutes: Long,
    val fee: Float,
    val step: Long = minutes,
    val shortcuts: List<PickerItem.Shortcut> = emptyList(),
    val isSelectable: Boolean = true
) : PickerItem()

/** A rate as the picker shows it: its increments, shortest first, and its shortcuts. */
data class PickerRate(val increments: List<Increment>, val shortcuts: List<PickerItem.Shortcut>)

/** The rate to show and the increment to start on (null: the first). */
data class RateState(val rate: PickerRate, val selected: Increment?)

/** How much the picker logs: VERBOSE logs each change of selection. */
enum class LogLevel { NONE, VERBOSE }
