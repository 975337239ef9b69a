package wallet

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.format.formatRoundedPrice
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** A wallet offer as the purchase screens page through it. */
typealias WalletItem = purchase.WalletPurchase.PaymentDetails

/** The purchase screens' offer pages: each offer's name and price; a tap on one is an event. */
class WalletPagerAdapter(private val context: Context) : PagerAdapter() {
    private var items: List<WalletItem> = emptyList()
    private var featureEnabled = false
    private val events = PublishSubject.create<Event>()

    data class Event(val type: Type, val item: WalletItem) {
        enum class Type { CARD_TAP }
    }

    fun updateItems(items: List<WalletItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun events(): Observable<Event> = events

    /** The operator's wallet feature (app settings): off, the pages can't be tapped. */
    fun setFeatureEnabled(enabled: Boolean) {
        featureEnabled = enabled
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val page = TextView(context).apply {
            text = "${item.title}\n${formatRoundedPrice(item.amount, item.currency, context)}"
            isEnabled = featureEnabled
            setOnClickListener { events.onNext(Event(Event.Type.CARD_TAP, item)) }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
