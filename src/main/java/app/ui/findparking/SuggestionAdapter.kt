/*
 * Lists search suggestions in a RecyclerView and forwards a tapped row's suggestion to subject.
 * Each row shows the suggestion's resolved localized name, or its plain name when that is missing,
 * and DIFF_CALLBACK lets list updates touch only the rows that changed.
 */
package app.ui.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import searchmodel.SearchSuggestion as Suggestion
import ui.base.DiffListAdapter

class SuggestionAdapter : DiffListAdapter<Suggestion, SuggestionAdapter.SuggestionViewHolder>(DIFF_CALLBACK) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = inflater.inflate(R.layout.item_search_suggestion, parent, false)

        return SuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = getItem(position)

        (holder.view.findViewById<View>(R.id.text_suggestion) as TextView).text = getSuggestionName(suggestion)
        // The listener is replaced on every bind, capturing the suggestion at this position.
        holder.itemView.setOnClickListener { onSuggestionClicked(suggestion, it) }
    }

    class SuggestionViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Falls back to name when localizedName is null or its resolve() gives null.
     */
    private fun getSuggestionName(suggestion: Suggestion) = suggestion.localizedName?.resolve() ?: suggestion.name

    private fun onSuggestionClicked(suggestion: Suggestion, view: View) {
        subject.onNext(suggestion)
    }

    companion object {
        /**
         * Contents compare whole objects for equality, items compare only id.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Suggestion>() {
            override fun areContentsTheSame(p0: Suggestion, p1: Suggestion) = p0 == p1
            // Same id with different fields counts as one row whose content changed, so it is
            // rebound rather than removed and re-added.
            override fun areItemsTheSame(p0: Suggestion, p1: Suggestion) = p0.id == p1.id
        }
    }
}
