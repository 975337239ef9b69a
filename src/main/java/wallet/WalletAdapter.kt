/*
 * Turns a list of wallet offers into ViewPager pages, each built in code as a vertical column: one
 * text block, plus a button for manageable wallets. setOffers swaps the list and forces every page
 * to be rebuilt. Button taps are pushed into a PublishSubject exposed as clicks, so only
 * subscribers present at the moment of a tap receive it.
 */
package wallet

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.format.formatRoundedPrice
import io.parking.core.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import payment.PaymentItem
import paymentui.PaymentDisplayMode

/** The wallet checkout's carousel: a page a wallet, with its balance and what pays into it; its manage button is a click. */
class WalletAdapter(private val context: Context) : PagerAdapter() {
    private var offers: List<OfferItem> = emptyList()
    private val clickSubject = PublishSubject.create<Click>()
    val clicks: Observable<Click> get() = clickSubject

    /** A wallet as the carousel shows it: its offer's [title], its [balance], what pays into it, whether it can be managed. */
    @Suppress("UNUSED_PARAMETER")
    class OfferItem(
        val id: Long, description: String, val currency: String, val balance: Float, cost: Float, val title: String,
        imageUrl: String?, val paymentItem: PaymentItem?, val manageable: Boolean
    )

    data class Click(val action: Action, val item: OfferItem) {
        enum class Action { MANAGE_WALLET }
    }

    fun setOffers(offers: List<OfferItem>) {
        this.offers = offers
        notifyDataSetChanged()
    }

    override fun getCount() = offers.size

    /**
     * instantiateItem returns the page view itself, so the pager's key object and the view are the
     * same instance.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    /**
     * POSITION_NONE tells the pager that no existing page keeps its place. After setOffers, every
     * page is destroyed and made again from the new list.
     */
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = offers[position]
        val page = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // An empty payment text becomes null, so listOfNotNull drops it. A wallet with a title, a
        // balance and no payment shows two lines, with no trailing blank line.
        val paidBy = item.paymentItem?.displayText(PaymentDisplayMode.NAME_AND_TAIL, context)?.ifEmpty { null }
        page.addView(TextView(context).apply {
            text = listOfNotNull(item.title, formatRoundedPrice(item.balance, item.currency, context), paidBy).joinToString("\n")
        })
        if (item.manageable) {
            page.addView(Button(context).apply {
                setText(R.string.manage_wallet)
                // The click carries the item bound when the page was built. A page rebuilt after
                // setOffers carries the new item.
                setOnClickListener { clickSubject.onNext(Click(Click.Action.MANAGE_WALLET, item)) }
            })
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
