/*
 * Lists jurisdictions as tappable rows, each with a flag and a name. The shown list keeps only
 * those whose code is not in countries. Setting items or countries recomputes shown and rebinds
 * every row, and selectCountry moves the selection mark. A tap emits the country's code on
 * countryClicks. The adapter does not change the selection itself, so the caller calls
 * selectCountry to mark it.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import io.parking.core.data.jurisdiction.Jurisdiction
import io.reactivex.Observable
import subject.ActionSubject

/** The country list: each country's flag and name, the selected one marked; blocked ones left out. */
class CountryAdapter(private val context: Context, private var selected: String) :
    RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    private val clicks = ActionSubject.create<String>()

    var items: List<Jurisdiction> = emptyList()
        set(value) { field = value; update() }

    /** The blocked countries' codes. */
    var countries: List<String> = emptyList()
        set(value) { field = value; update() }

    private var shown: List<Jurisdiction> = emptyList()

    private fun update() {
        // Either setter recomputes this from both lists, so the order in which they are set does
        // not matter: with items A, B, C and countries [B], shown is A, C.
        shown = items.filter { it.code !in countries }
        notifyDataSetChanged()
    }

    fun countryClicks(): Observable<String> = clicks

    fun selectCountry(code: String) {
        selected = code
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CountryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.element_country, parent, false) as TextView)

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        // Positions index shown, not items, so a blocked country is never bound.
        val country = shown[position]
        holder.text.text = country.name
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(app.format.getFlagDrawable(context, country.code), null, null, null)
        holder.text.isSelected = country.code == selected
        holder.text.setOnClickListener { clicks.onNext(country.code) }
    }

    class CountryViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
