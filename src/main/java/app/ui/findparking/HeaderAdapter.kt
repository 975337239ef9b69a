/*
 * Shows earlier search results under a title row at position 0. Each other row shows a result's
 * name, and a tap on it emits that result on the adapter's subject.
 */
package app.ui.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import locationsearch.SearchResult
import ui.base.DiffListAdapter

/**
 * The places searched before, under a [title] row; a tap on a place emits it on [observable].
 */
class HeaderAdapter(private val title: String) :
    DiffListAdapter<SearchResult, HeaderAdapter.RowViewHolder>(DIFF_CALLBACK, 1) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder =
        RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggestion, parent, false))

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        // The title row clears its click listener. A recycled holder may still carry a result
        // row's listener, and a tap on the title would then emit that stale result.
        if (position == 0) {
            holder.text.text = title
            holder.itemView.setOnClickListener(null)
        } else {
            val result = getItem(position)
            holder.text.text = result.name
            // Each bind sets a new listener that holds the result bound at this position.
            holder.itemView.setOnClickListener { subject.onNext(result) }
        }
    }

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById<TextView>(R.id.text_suggestion)!!
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SearchResult>() {
            // Rows count as the same place by id, and a matched row is rebound only when the
            // results differ.
            override fun areItemsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: SearchResult, newItem: SearchResult) = oldItem == newItem
        }
    }
}
