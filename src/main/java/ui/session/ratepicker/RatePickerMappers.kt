package ui.session.ratepicker

import app.ratepicker.Increment
import app.ratepicker.PickerItem
import app.ratepicker.PickerRate
import io.parking.core.data.rate.Rate

/** The rate as the legacy rate picker steps through it: its increments with their fees, and its shortcuts. */
fun Rate.toPickerRate(): PickerRate = PickerRate(
    increments?.rates?.map { Increment(it.increment, it.fee) } ?: emptyList(),
    shortcuts?.map { it.toPickerShortcut() } ?: emptyList()
)

fun Rate.Shortcut.toPickerShortcut(): PickerItem.Shortcut = PickerItem.Shortcut(duration, label)
