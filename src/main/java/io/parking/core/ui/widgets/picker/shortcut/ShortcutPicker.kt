package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import app.picker.ItemPicker
import io.parking.core.data.rate.Rate

/** The rate's shortcuts (e.g. "1 hour", "All day") as a row of choices. */
class ShortcutPicker(context: Context, attrs: AttributeSet?) : ItemPicker<Rate.Shortcut>(context, attrs) {

    private var shortcuts: List<Rate.Shortcut> = emptyList()

    override fun labelOf(item: Rate.Shortcut): String = item.label ?: "${item.duration}"

    /** Shows the shortcuts; a commercial zone's are shown in bold. */
    fun setShortcuts(shortcuts: List<Rate.Shortcut>?, isCommercial: Boolean) {
        this.shortcuts = shortcuts ?: emptyList()
        showItems(this.shortcuts)
        if (isCommercial) choiceViews().forEach { (it as TextView).setTypeface(null, Typeface.BOLD) }
    }

    /** No shortcut is selected (the duration was picked some other way). */
    fun resetSelection() = selectItem(-1)

    /** Selects the shortcut of this many minutes, or none when no shortcut has that duration. */
    fun setDuration(minutes: Long) {
        selectItem(indexOfFirst { it.duration == minutes })
    }
}
