package additionalinfo

import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.data.zone.Zone

/** Hears each answer of the additional-info form, by the question's index. */
interface AdditionalInfoListener {
    fun onItemSelected(selectedItem: String, i: Int)
    fun onTextChanged(textInput: String, i: Int)
    fun onCheckedChanged(isChecked: String, i: Int)
}

/**
 * The zone's questions asked before parking: a "checkbox" question is a check box (answered
 * "true" or "false"), any other a text field; each starts with the user's previous answer.
 */
class AdditionalInfoAdapter(
    private val items: List<Zone.AdditionalInfoItem>,
    private val listener: AdditionalInfoListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position].type == "checkbox") 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 1) CheckBox(parent.context) else EditText(parent.context)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (val view = holder.itemView) {
            is CheckBox -> {
                view.text = item.label
                view.isChecked = item.previousResponse == "true"
                view.setOnCheckedChangeListener { _, checked -> listener.onCheckedChanged(checked.toString(), holder.bindingAdapterPosition) }
            }
            is EditText -> {
                view.hint = item.label
                (view.tag as? TextWatcher)?.let { view.removeTextChangedListener(it) }
                view.setText(item.previousResponse)
                view.tag = view.doAfterTextChanged { listener.onTextChanged(it.toString(), holder.bindingAdapterPosition) }
            }
        }
    }
}
