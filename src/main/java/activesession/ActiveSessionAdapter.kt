/*
 * Shows each session model as a row with an optional label above a nested list, whose
 * SessionListAdapter is built anew on every bind from the row's model and the adapter's fixed
 * orientation, token and expanded flag. The vertical flag sets both the nested list's direction
 * and its end spacing. All nested lists share one recycled view pool, and the diff callback
 * decides when rows are kept or rebound.
 */
package activesession

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.base.DiffListAdapter
import app.binding.ActiveSessionChildItemBinding
import io.parking.core.R
import app.ui.spacing.LastItemSpacingDecoration

class ActiveSessionAdapter(
        activityContext: Context,
        private val vertical: Boolean,
        private val userToken: String?,
        private val expanded: Boolean
) : DiffListAdapter<ActiveSessionFragment.SessionModel, ActiveSessionAdapter.ActiveSessionViewHolder>(DIFF_CALLBACK) {
    /**
     * One pool for every row's nested list, so child views that scroll out of one row can be
     * reused by another; it lives as long as this adapter.
     */
    private val viewPool = RecyclerView.RecycledViewPool()
    /**
     * Passed to each SessionListAdapter instead of the row's own view context.
     */
    private val context: Context = activityContext

    class ActiveSessionViewHolder(activeSessionChildItemBinding: ActiveSessionChildItemBinding) : RecyclerView.ViewHolder(activeSessionChildItemBinding.root) {
        val childRecycler = activeSessionChildItemBinding.sessionChild
        val textView = activeSessionChildItemBinding.textView
        private val sessionView = activeSessionChildItemBinding.activeSessionView
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveSessionViewHolder {
        return ActiveSessionViewHolder(ActiveSessionChildItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }


    override fun onBindViewHolder(holder: ActiveSessionViewHolder, position: Int) {
        val item: ActiveSessionFragment.SessionModel = getItem(position)
        // A recycled holder already has its decoration, so the count check keeps each nested list
        // to one. Without it, every rebind would add another decoration and stack the spacing.
        // Horizontal lists get the small space size and vertical ones get zero.
        if (holder.childRecycler.itemDecorationCount == 0 && !vertical) {
            // getDimension returns a float and toInt truncates it, so 8.75 becomes 8 pixels. With
            // no resources the spacing falls back to 0.
            val spacingInPixels: Int = holder.childRecycler.resources?.getDimension(R.dimen.space_size_small)?.toInt() ?: 0
            holder.childRecycler.addItemDecoration(LastItemSpacingDecoration(spacingInPixels))
        } else if (holder.childRecycler.itemDecorationCount == 0) {
            holder.childRecycler.addItemDecoration(LastItemSpacingDecoration(0))
        }
        // The label shows only for the listed type values and only when the text is
        // non-empty. A null or unlisted count always hides it.
        if (item.type?.let { listOf(2, 3, 6, 7,5,8,9,10).contains(it) } == true) {
            holder.textView.visibility = if (item.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            holder.textView.text = item.text
        } else {
            holder.textView.visibility = View.GONE
        }
        // A new layout manager on each bind replaces whatever the recycled holder had.
        val layoutManager: LinearLayoutManager = if (vertical) {
            LinearLayoutManager(holder.childRecycler.context, LinearLayoutManager.VERTICAL, false)
        } else {
            LinearLayoutManager(holder.childRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        }
        // Lets a list nested inside the outer RecyclerView prefetch its first four child views
        // while the row scrolls into view.
        layoutManager.initialPrefetchItemCount = 4
        holder.childRecycler.apply {
            this.layoutManager = layoutManager
            // A fresh adapter on each bind, so nothing from the row's previous model carries over.
            adapter = SessionListAdapter(
                    item.type,
                    this@ActiveSessionAdapter.context,
                    vertical,
                    item.evChargingEnabled,
                    userToken,
                    expanded,
                    item.session,
                    item.text,
                    item.viewModel,
                    item.clicksFromCarousels,
                    item.clockSubject,
                    item.savedSessionLoadingSubject,
                    item.savedSessions,
                    item.warningMessage,
                    item.warningType
            )
            setRecycledViewPool(viewPool)
        }
    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<ActiveSessionFragment.SessionModel> = object : DiffUtil.ItemCallback<ActiveSessionFragment.SessionModel>() {
            // When a row counts as the same item but this returns false, DiffUtil keeps the row in
            // place and rebinds it, which rebuilds its nested adapter.
            override fun areContentsTheSame(old: ActiveSessionFragment.SessionModel, new: ActiveSessionFragment.SessionModel): Boolean {
                return old == new
            }

            override fun areItemsTheSame(old: ActiveSessionFragment.SessionModel, new: ActiveSessionFragment.SessionModel): Boolean {
                // Rows count as the same item when type and session list size match. Two
                // null lists match each other, and content equality falls to the model's equals.
                return old.type == new.type && old.session?.size == new.session?.size
            }
        }
    }
}
