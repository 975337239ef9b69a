/*
 * Turns grouped in-app links into one flat list of rows for a RecyclerView: each group yields a
 * header row followed by one row per link. setLinks fills the row list, and getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read the row's type to pick between the header and
 * link holders. Clicking a link row emits that link's url through subject, which callers consume
 * as clicked URLs.
 */
package ui.resources

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.data.InAppLink
import io.parking.core.data.Link
import app.binding.ListHeaderBinding
import app.binding.RelativeImageCompoundBinding
import ui.base.RxListAdapter

class ResourcesAdapter : RxListAdapter<String>() {

    /**
     * Kept so buildItems can read the groups after setLinks stores them.
     */
    private var links: List<InAppLink> = ArrayList()
    /**
     * Flat row list that backs every position-based lookup. Example: groups with two links and one
     * link give header, link, link, header, link, so positions 0 and 3 are headers.
     */
    private val items: MutableList<Item> = mutableListOf()

    fun setLinks(value: List<InAppLink>) {
        links = value
        // An empty list stores nothing into items, so the row list stays as it was.
        if (value.isNotEmpty()) {
            buildItems()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The type chosen here must match onCreateViewHolder, or the cast on the next branch
        // fails.
        if (item.type == Item.TYPE_HEADER) {
            val view = holder as HeaderViewHolder
            view.bindTitle(item.header)
        } else {
            val linkView = holder as LinkViewHolder
            linkView.bind(item)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Item.TYPE_HEADER) {
            val binding = ListHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            HeaderViewHolder(binding)
        } else {
            val binding = RelativeImageCompoundBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            LinkViewHolder(binding)
        }
    }

    /**
     * Appends rather than replaces, so the existing rows come before the new ones.
     */
    private fun buildItems() {
        links.forEach { link ->
            items.add(Item(Item.TYPE_HEADER, link.header, null))
            link.links.forEach {
                // Link rows carry an empty header, because only header rows show header text.
                items.add(Item(Item.TYPE_LINK, "", it))
            }
        }
    }

    class HeaderViewHolder(private var listHeaderBinding: ListHeaderBinding) : RecyclerView.ViewHolder(listHeaderBinding.root) {
        fun bindTitle(title: String) {
            listHeaderBinding.title.text = title
        }
    }

    data class Item(val type: Int, val header: String, var link: Link?) {
        companion object {
            const val TYPE_HEADER = 0
            const val TYPE_LINK = 1
        }
    }

    /**
     * Declared inner so bind can reach subject on the enclosing adapter.
     */
    inner class LinkViewHolder(private var menuItemBinding: RelativeImageCompoundBinding) : RecyclerView.ViewHolder(menuItemBinding.root) {
        fun bind(item: Item) {
            // Rows from buildItems always have a link, and only header rows hold null, but those
            // go to HeaderViewHolder.
            item.link?.let { link ->
                menuItemBinding.captionText.text = link.title
                menuItemBinding.root.setOnClickListener {
                    subject.onNext(link.url)
                }
            }
        }
    }
}
