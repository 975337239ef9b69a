/*
 * Shows each reload option as a checkable text row, priced by formatRoundedPrice, and checks the
 * row whose value equals the amount set through setAmount. A tap hands that row's option to the
 * picker's onItemClick, if one is set.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import app.format.formatRoundedPrice
import io.parking.core.R
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker.ChargeOption
import picker.BasePicker

/** The reload amounts, one row each with what it loads; the row of the current amount is checked. */
class ChargeOptionAdapter(private val context: Context) : BasePicker.Adapter<ChargeOption>() {
    private var amount: Float? = null

    /**
     * A new amount may move the check mark to another row, so every row is bound again.
     */
    fun setAmount(value: Float?) {
        amount = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_charge_option, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = items[position]
        (holder.itemView as CheckedTextView).apply {
            text = formatRoundedPrice(option.value, option.currency, context)
            // Exact float equality: an amount of 20.0f checks only an option whose value is
            // exactly 20.0f.
            isChecked = option.value == amount
            setOnClickListener { onItemClick?.invoke(option) }
        }
    }
}
