package ui.session.ratepicker

import app.ratepicker.Increment
import app.ratepicker.PickerItem
import app.ratepicker.PickerRate
import io.parking.core.data.rate.Rate

/** The rate as the legacy rate picker steps through it: its increments with their fees, and its shortcuts. */
fun Rate.toPickerRate(): PickerRate {
    val shortcuts = shortcuts?.map { it.toPickerShortcut() } ?: emptyList()
    val rates = increments?.rates ?: emptyList()
    return PickerRate(
        rates.mapIndexed { i, it ->
            Increment(it.increment, it.fee, it.increment - (rates.getOrNull(i - 1)?.increment ?: 0), shortcuts.filter { s -> s.minutes == it.increment })
        },
        shortcuts
    )
}

fun Rate.Shortcut.toPickerShortcut(): PickerItem.Shortcut = PickerItem.Shortcut(duration, label)

fun Rate.Shortcut.toShortcutState(): PickerItem.Shortcut = toPickerShortcut()

object RatePickerMappers {
    fun toShortcutItem(shortcut: Rate.Shortcut): PickerItem.Shortcut = shortcut.toPickerShortcut()
}
