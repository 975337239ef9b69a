package io.parking.core.ui.widgets.payment

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ReplacementSpan
import app.payments.view.fromBin

/**
 * Shows the brand of the number typed so far, and sets the digits apart in groups of four with a
 * gap drawn after each group: the text itself stays digits only.
 */
class CreditCardTextWatcher(private val editText: CreditCardEditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        val brand = fromBin(s.toString())
        if (brand != editText.cardType) editText.cardType = brand
        s.getSpans(0, s.length, GapSpan::class.java).forEach { s.removeSpan(it) }
        var end = 4
        while (end < s.length) {
            s.setSpan(GapSpan(editText.cardPaddingSize), end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            end += 4
        }
    }

    /** Draws its character followed by a gap of [gap] pixels. */
    class GapSpan(private val gap: Int) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            paint.measureText(text, start, end).toInt() + gap

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }
}
