/*
 * Inflates a ten-digit keypad with delete and confirm buttons into a GridLayout, labels the digits
 * in the default locale's number format, and reads two styleable booleans that can hide delete or
 * confirm. Each button's tag string becomes an Event, where "delete" and "confirm" map to their
 * own types and any other tag counts as a digit. buttonClicks merges the click streams of all
 * twelve buttons into one Observable, and setButtonConfirmEnabled dims the confirm button to half
 * alpha when it is disabled.
 */
package io.parking.core.ui.widgets.numberpad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import com.veldavik.mobile.R
import extensions.clicks
import io.reactivex.Observable
import ids.ViewIds
import java.text.NumberFormat

open class NumberPad(context: Context, attrs: AttributeSet) : GridLayout(context, attrs) {

    /**
     * Both value and type are worked out from the tag on every read, and nothing is cached.
     */
    class Event(private val tag: String) {

        enum class ButtonType {VALUE, DELETE, CONFIRM }

        val value: Int
            get() = when (type) {
                // Digit buttons must carry numeric tags, so "7" gives 7, and a non-numeric tag
                // throws NumberFormatException here.
                ButtonType.VALUE -> Integer.parseInt(tag)
                else -> -1
            }

        val type: ButtonType
            get() = when (tag) {
                "delete" -> ButtonType.DELETE
                "confirm" -> ButtonType.CONFIRM
                else -> ButtonType.VALUE
            }
    }

    private var showDelete: Boolean
        get() = findViewById<ImageButton>(ViewIds.buttonDelete)!!.visibility == View.VISIBLE

        set(show) {
            // INVISIBLE rather than GONE keeps the button's grid cell, so the remaining buttons
            // keep their places.
            findViewById<ImageButton>(ViewIds.buttonDelete)!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }

    private var showConfirm: Boolean
        get() = findViewById<ImageButton>(ViewIds.buttonConfirm)!!.visibility == View.VISIBLE

        set(show) {
            findViewById<ImageButton>(ViewIds.buttonConfirm)!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }

    /**
     * Each read builds fresh click observables for all twelve buttons, and a subscriber gets
     * events from any of them in a single merged stream.
     */
    val buttonClicks: Observable<Event>
        get() {
            val events = arrayOfNulls<Observable<Event>>(12)
            events[0] = bindClicks(findViewById<View>(ViewIds.button0)!!)
            events[1] = bindClicks(findViewById<View>(ViewIds.button1)!!)
            events[2] = bindClicks(findViewById<View>(ViewIds.button2)!!)
            events[3] = bindClicks(findViewById<View>(ViewIds.button3)!!)
            events[4] = bindClicks(findViewById<View>(ViewIds.button4)!!)
            events[5] = bindClicks(findViewById<View>(ViewIds.button5)!!)
            events[6] = bindClicks(findViewById<View>(ViewIds.button6)!!)
            events[7] = bindClicks(findViewById<View>(ViewIds.button7)!!)
            events[8] = bindClicks(findViewById<View>(ViewIds.button8)!!)
            events[9] = bindClicks(findViewById<View>(ViewIds.button9)!!)
            events[10] = bindClicks(findViewById<View>(ViewIds.buttonDelete)!!)
            events[11] = bindClicks(findViewById<View>(ViewIds.buttonConfirm)!!)
            return Observable.mergeArray(*events)
        }

    init {
        // Inflation must come first, because every findViewById below needs the inflated layout.
        View.inflate(getContext(), R.layout.view_numberpad, this)

        // Only the visible text is localized here, so the tags that Event parses are left
        // untouched.
        val formatter = NumberFormat.getInstance()
        findViewById<Button>(ViewIds.button0)!!.text = formatter.format(0)
        findViewById<Button>(ViewIds.button1)!!.text = formatter.format(1)
        findViewById<Button>(ViewIds.button2)!!.text = formatter.format(2)
        findViewById<Button>(ViewIds.button3)!!.text = formatter.format(3)
        findViewById<Button>(ViewIds.button4)!!.text = formatter.format(4)
        findViewById<Button>(ViewIds.button5)!!.text = formatter.format(5)
        findViewById<Button>(ViewIds.button6)!!.text = formatter.format(6)
        findViewById<Button>(ViewIds.button7)!!.text = formatter.format(7)
        findViewById<Button>(ViewIds.button8)!!.text = formatter.format(8)
        findViewById<Button>(ViewIds.button9)!!.text = formatter.format(9)

        val style = context.theme.obtainStyledAttributes(attrs, R.styleable.NumberPad, 0, 0)
        try {
            // Attribute indices within the NumberPad styleable: 1 = show delete, 0 = show confirm
            showDelete = style.getBoolean(1, true)
            showConfirm = style.getBoolean(0, true)
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            style.recycle()
        }
    }

    fun setButtonConfirmEnabled(value: Boolean) {
        findViewById<ImageButton>(ViewIds.buttonConfirm).apply {
            isEnabled = value
            alpha = if (value) 1f else 0.5f
        }
    }

    private fun bindClicks(button: View): Observable<Event> {
        // The tag is read when each click arrives, not when the button is bound, so a later tag
        // change shows up in the events.
        return button.clicks().map { Event(button.tag.toString()) }
    }
}
