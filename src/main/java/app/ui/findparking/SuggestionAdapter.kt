package app.ui.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import model.Suggestion
import ui.base.DiffListAdapter

class SuggestionAdapter : DiffListAdapter<Suggestion, SuggestionAdapter.SuggestionViewHolder>(DIFF_CALLBACK) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_search_suggestion, parent, false)

        return SuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = getItem(position)

        (holder.view.findViewById(R.id.text_suggestion) as TextView).text = getSuggestionName(suggestion)
        // The listener is set on every bind, so a recycled view always reports its current item.
        holder.itemView.setOnClickListener { onSuggestionClicked(suggestion, it) }
    }

    class SuggestionViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Uses the resolved localized name when present, otherwise the plain name.
     */
    private fun getSuggestionName(suggestion: Suggestion) = suggestion.localizedName?.resolve() ?: suggestion.name

    private fun onSuggestionClicked(suggestion: Suggestion, view: View) {
        subject.onNext(suggestion)
    }

    companion object {
        /**
         * a compares whole objects for equality. b compares only id.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Suggestion>() {
            override fun a(p0: Suggestion, p1: Suggestion) = p0 == p1
            override fun b(p0: Suggestion, p1: Suggestion) = p0.id == p1.id
        }
    }
}
