package io.parking.core.ui.widgets.details

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.format.formatPrice
import app.format.formatTimeOrDate
import io.parking.core.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

/**
 * A summary in rows: a title, labels with their values, times in a zone's time zone, fees and the
 * total. bind adds the rows to feesContainer, which the caller empties before binding again.
 */
class DetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class Type { TITLE, STRING, TIME, FEE, TOTAL }

    /**
     * data is, by type: TITLE the title; STRING a Pair of label and value; TIME a [Time]; FEE a
     * Pair of label and [Total]; TOTAL a [Total], or null when there is none.
     */
    data class Item(val type: Type, val data: Any?)

    /** A time, shown in timeZone (the device's when null). */
    data class Time(val label: String, val time: OffsetDateTime?, val timeZone: String?)

    data class Total(val amount: Float?, val currency: String)

    val feesContainer = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(feesContainer)
    }

    fun bind(items: List<Item>) {
        for (item in items) {
            val data = item.data
            when (item.type) {
                Type.TITLE -> addRow(data as String?, null)
                Type.STRING -> (data as Pair<*, *>).let { addRow(it.first as String?, it.second as String?) }
                Type.TIME -> (data as Time).let { time ->
                    val zone = time.timeZone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
                    addRow(time.label, time.time?.let { formatTimeOrDate(it, context, zone) })
                }
                Type.FEE -> (data as Pair<*, *>).let { addRow(it.first as String?, price(it.second as Total)) }
                Type.TOTAL -> addRow(context.getString(R.string.detail_total), (data as Total?)?.let(::price))
            }
        }
    }

    private fun price(total: Total): String? = total.amount?.let { formatPrice(it, total.currency, context) }

    private fun addRow(label: String?, value: String?) {
        feesContainer.addView(LinearLayout(context).apply {
            addView(TextView(context).apply { text = label }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply { text = value })
        })
    }
}
