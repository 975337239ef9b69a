package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Shows the digits typed for a code or PIN as dots, and reports each code typed. */
class PinView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val codes = PublishSubject.create<String>()
    private var code = ""

    fun codeChanges(): Observable<String> = codes

    fun setCode(code: CharSequence) {
        show(code.toString())
        codes.onNext(this.code)
    }

    /** Empties the display; the code last reported stands until a new one is typed. */
    fun clear() = show("")

    private fun show(code: String) {
        this.code = code
        text = "●".repeat(code.length)
    }

    fun setError(error: Boolean) {
        setTextColor(if (error) Color.RED else Color.BLACK)
    }
}
