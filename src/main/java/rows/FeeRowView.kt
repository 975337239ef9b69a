package rows

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.parking.core.R

/** A row of a FeeView: a fee's label and its price, laid out by [layoutRes] (its fee_label and fee_price). */
class FeeRowView(context: Context, @LayoutRes layoutRes: Int) : LinearLayout(context) {
    init {
        View.inflate(context, layoutRes, this)
    }

    fun setValues(price: String, label: String) {
        requireViewById<TextView>(R.id.fee_price).text = price
        requireViewById<TextView>(R.id.fee_label).text = label
    }
}
