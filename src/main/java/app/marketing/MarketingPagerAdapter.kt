/*
 * Turns each MarketingInfo into one inflated carousel slide with an icon, a title and a body.
 * updateItems swaps the list and notifies the pager, which then drops and rebuilds every page. The
 * page object handed to the pager is the slide View itself, and destroyItem and isViewFromObject
 * rely on that.
 */
package app.marketing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import io.parking.core.R
import io.parking.core.data.marketing.MarketingInfo

/**
 * A view pager adapter that is used to display information on newly available features.
 */
class MarketingPagerAdapter(private val context: Context) : PagerAdapter() {
    /**
     * Starts empty, so getCount is zero until updateItems is first called.
     */
    private var items: List<MarketingInfo> = emptyList()
    private var needsRefresh = false

    fun updateItems(items: List<MarketingInfo>) {
        this.items = items
        this.needsRefresh = true

        notifyDataSetChanged()
        // Cleared right after the notification, so later position queries use the default and keep
        // the existing pages.
        this.needsRefresh = false
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
        container.removeView(item as View)

    override fun getCount(): Int = items.size

    // While an update is applied, reports every page as gone so the pager recreates them.
    override fun getItemPosition(item: Any): Int = if (needsRefresh) {
        POSITION_NONE
    } else {
        super.getItemPosition(item)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]

        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.marketing_slide, container, false)

        // The optional string resource is resolved once and used as the format argument for both
        // the title and the body strings.
        val arguments = item.arguments?.let { view.resources.getString(it) }

        view?.findViewById<ImageView>(R.id.icon)
            ?.setImageResource(item.icon)
        view?.findViewById<TextView>(R.id.title)
            ?.setText(view.resources.getString(item.title, arguments))
        view?.findViewById<TextView>(R.id.description)
            ?.setText(view.resources.getString(item.body, arguments))
        container.addView(view)

        return view
    }

    /**
     * Matches by the slide View that instantiateItem returned.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean = view == any as View
}
