package zonelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import io.parking.core.R

/**
 * The rows of the several-zones dialog: each zone's number and name; the checked one shows its
 * check. (The zones carry no operator name, so showOperator adds nothing.)
 */
class ZoneOptionAdapter(context: Context, @Suppress("UNUSED_PARAMETER") showOperator: Boolean?, options: List<ZoneOption>) :
    ArrayAdapter<ZoneOption>(context, R.layout.item_zone_option, options) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_zone_option, parent, false)
        val option = getItem(position)!!
        view.findViewById<TextView>(R.id.item_zone_option_number)!!.text = option.zone.number
        view.findViewById<TextView>(R.id.item_zone_option_name)!!.text = option.zone.name
        view.findViewById<ImageView>(R.id.item_selected_zone_check)!!.visibility = if (option.selected) View.VISIBLE else View.INVISIBLE
        return view
    }
}
