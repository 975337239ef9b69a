/*
 * Builds a RecyclerView list of payment choices (wallets, cards, PayPal, Google Pay, and cards
 * that cannot be chosen) and reports taps on any row by emitting a DisplayItem through subject.
 * The setters store the source lists and filters, and only setCards, setWallets and
 * setPayPalSelected call rebuildItems. rebuildItems filters and orders the rows, marks the row
 * matching the constructor's selection as checked, and hands the result to submitList. Each row
 * type maps by enum ordinal to its own view holder. The holders read adapter state (flags,
 * context, subject) at bind or click time.
 */
package app.display

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.binding.AlphaActionBinding
import app.binding.GooglePayRowBinding
import app.binding.ListHeaderBinding
import app.binding.PayPalRowBinding
import app.binding.WalletRowBinding
import app.display.PaymentMethodAdapter.DisplayItem.DisplayItemType
import app.format.formatRoundedPrice
import app.format.setAccessibilityFocusable
import app.payments.view.fromBin
import app.payments.view.fromCard
import io.parking.core.R
import payment.PaymentItem
import paymentmethod.CardMethod
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import paymentmethod.WalletMethod
import app.view.applyAlpha
import app.view.resetAlpha
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.WalletFlagsOrder
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import ui.base.DiffListAdapter
import java.util.ArrayList
import java.util.Locale

/**
 * The selection is fixed at construction, so a different selected method only shows up in a new
 * adapter instance.
 */
class PaymentMethodAdapter(val context: Context, private val selection: PaymentItem?) : DiffListAdapter<PaymentMethodAdapter.DisplayItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Holds every card, allowed or not; the included and excluded lists are both filtered from it
     * on each call.
     */
    private var cards: List<Card> = listOf()
    private var wallets: List<Wallet> = ArrayList()
    private var zone: Zone? = null
    /**
     * Indexed by WalletFlagsOrder ordinals and read only in WalletViewHolder.bind. The setter does
     * not rebuild or rebind, so a new value shows only on rows bound afterwards.
     */
    var flags: List<Boolean>? = null
        set(value) {
            field = value
        }
    /**
     * Lowercase type names the card type, "paypal" and the Google Pay name are matched against.
     * While this is null, no card row, PayPal row or Google Pay row is produced.
     */
    private var allowedTypes: List<String>? = null
    /**
     * When this is null, getSelectedWallets returns an empty list, so the wallet section is left
     * out.
     */
    private var walletIds: List<Long>? = null
    private var payPalSelected = false

    /**
     * Sections are added in this order: wallets, allowed cards, PayPal, Google Pay, then cards
     * that cannot be chosen. Each section gets a TITLE row only when it has content.
     * setAllowedTypes and setWalletIds do not call this, so they must be set before the data
     * setters for the filters to apply.
     */
    private fun rebuildItems() {
        val items = ArrayList<DisplayItem>()

        //Wallet
        if (getSelectedWallets().isNotEmpty()) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE,
                    context.resources.getString(R.string.rebill_add_balance_wallet)
                )
            )
            // A wallet is checked only when the selection is a WalletMethod with the same id.
            getSelectedWallets().mapTo(items) {
                DisplayItem(
                    DisplayItemType.WALLET,
                    it,
                    null,
                    selection is WalletMethod && selection.wallet.id == it.id
                )
            }
        }

        //Cards
        if (getIncludedCards().isNotEmpty()) {
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE,
                    context.resources.getString(R.string.payment_method_cards_header)
                )
            )
            // A card is checked only when the selection is a CardMethod whose card id matches.
            getIncludedCards().mapTo(items) {
                DisplayItem(DisplayItemType.CARD, it, null, selection is CardMethod && selection.card.id == it.id)
            }
        }

        // PayPal
        if(isPayPalAllowed() && payPalSelected){
            // PayPal needs both "paypal" in allowedTypes and payPalSelected set to true. The
            // header text here is a literal, not a string resource.
            items.add(DisplayItem(DisplayItemType.TITLE, "PayPal"))
            items.add(DisplayItem(DisplayItemType.PAYPAL, null, null, selection is PayPalMethod))

        }

        //GooglePay
        if(isGooglePayAllowed() ) {
            // Google Pay needs only its type name in allowedTypes.
            items.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.google_pay_title)))
            items.add(DisplayItem(DisplayItemType.GOOGLEPAY,null, null, selection is GooglePayMethod))
        }

        //Disabled Cards
        if (getExcludedCards().isNotEmpty()) {
            // Cards that fail the type filter are listed here unchecked, and onBindViewHolder
            // renders them as disabled.
            items.add(
                DisplayItem(
                    DisplayItemType.TITLE,
                    context.resources.getString(R.string.unable_to_select_title)
                )
            )
            getExcludedCards().mapTo(items) {
                DisplayItem(DisplayItemType.CARD, it, null, false)
            }
        }

        // submitList diffs the new list against the old one using DIFF_CALLBACK below.
        submitList(items)
    }

    /**
     * Type matching lowercases card.type with Locale.ROOT, so the entries in allowedTypes must
     * already be lowercase. A card with a null type is never included, because contains(null) is
     * false for a list of strings.
     */
    fun getIncludedCards(): List<Card> {
        val filteredCards = ArrayList<Card>()
        cards.forEach { card ->
            allowedTypes?.let {
                if (it.contains(card.type?.lowercase(Locale.ROOT))) {
                    filteredCards.add(card)
                }
            }
        }
        return filteredCards
    }

    /**
     * Keeps the order of wallets, not of walletIds, and ignores ids that match no wallet.
     */
    fun getSelectedWallets(): List<Wallet> {
        val filteredWallets = ArrayList<Wallet>()
        wallets.forEach { wallet ->
            walletIds?.let {
                if (it.contains(wallet.id)) {
                    filteredWallets.add(wallet)
                }
            }
        }
        return filteredWallets
    }

    /**
     * This mirrors getIncludedCards, so when allowedTypes is set every card lands in exactly one
     * of the two lists. When it is null, both lists are empty.
     */
    fun getExcludedCards(): List<Card> {
        val filteredCards = ArrayList<Card>()
        cards.forEach { card ->
            allowedTypes?.let {
                if (!it.contains(card.type?.lowercase(Locale.ROOT))) {
                    filteredCards.add(card)
                }
            }
        }
        return filteredCards
    }

    /**
     * Compares against "GOOGLEPAY" lowercased with the default locale, unlike the Locale.ROOT
     * lowercasing used for card types.
     */
    fun isGooglePayAllowed() : Boolean{
       allowedTypes?.let {
            if(it.contains("GOOGLEPAY".lowercase(Locale.getDefault()))){
                return true
            }
        }
        return false
    }

    /**
     * Exact, case-sensitive match on the lowercase string "paypal".
     */
    fun isPayPalAllowed() = allowedTypes?.contains("paypal") ?: false

    /**
     * Each data setter rebuilds the full row list from the current filters.
     */
    fun setCards(value: List<Card>) {
        cards = value
        rebuildItems()
    }

    fun setWallets(value: List<Wallet>) {
        wallets = value
        rebuildItems()
    }

    /**
     * Stores the filter only; call it before setCards or setPayPalSelected, or call one of them
     * afterwards, for the rows to reflect it.
     */
    fun setAllowedTypes(value: List<String>?) {
        allowedTypes = value
    }

    fun setPayPalSelected(value: Boolean) {
        payPalSelected = value
        rebuildItems()
    }

    /**
     * Stores the filter only; like setAllowedTypes, it takes effect on the next rebuildItems call.
     */
    fun setWalletIds(value: List<Long>?) {
        walletIds = value
    }

    /**
     * notifyDataSetChanged rebinds every visible row without rebuilding the item list.
     */
    fun setZone(value: Zone?) {
        zone = value
        notifyDataSetChanged()
    }

    /**
     * The view type is the enum ordinal, so onCreateViewHolder and onBindViewHolder must compare
     * against the same ordinals.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).type.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) // Retrieve item based on position
        when (getItemViewType(position)) {
            DisplayItemType.TITLE.ordinal -> (holder as TitleViewHolder).bindTitle(item.data as String)
            // Whether a card is enabled is recomputed by checking its membership in a freshly
            // filtered excluded list, using Card equality.
            DisplayItemType.CARD.ordinal -> (holder as CardViewHolder).bind(
                item.data as Card,
                context,
                !getExcludedCards().contains(item.data),
                item.checked
            )
            DisplayItemType.PAYPAL.ordinal -> (holder as PayPalViewHolder).bind(
                item.checked
            )
            DisplayItemType.GOOGLEPAY.ordinal -> (holder as GooglePayViewHolder).bind(item.checked)
            DisplayItemType.WALLET.ordinal -> (holder as WalletViewHolder).bind(
                item.data as Wallet,
                context,
                item.checked
            )
        }
    }

    /**
     * Any view type not matched above falls through to a wallet row, which is WALLET's ordinal 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when {
            viewType == DisplayItemType.TITLE.ordinal -> TitleViewHolder(
                ListHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            viewType == DisplayItemType.CARD.ordinal -> CardViewHolder(
                AlphaActionBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            viewType == DisplayItemType.PAYPAL.ordinal -> PayPalViewHolder(
                PayPalRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )

            viewType == DisplayItemType.GOOGLEPAY.ordinal -> GooglePayViewHolder(
                GooglePayRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            else -> WalletViewHolder(
                WalletRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

    /**
     * An inner class, so it can read the adapter's flags, context and subject.
     */
    inner class WalletViewHolder constructor(private val binding: WalletRowBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Set on every bind and read by the click handlers, so each tap reports the wallet
         * currently shown in this recycled holder.
         */
        private lateinit var wallet: Wallet
        // this can get Null
        private var warning: WalletWarning? = null

        /**
         * A tap on the row and a tap on the action button emit the same item.
         */
        init {
            binding.root.setOnClickListener { onItemClick(this) }
            binding.actionButton.setOnClickListener { onCheckMarkClick(this) }
        }

        /**
         * The emitted item carries the current warning, or null, in its error field and is never
         * marked checked. Both branches build the same item because warning is passed as-is.
         */
        private fun onItemClick(view: WalletViewHolder) {
            if(view.warning != null) {
                subject.onNext(DisplayItem(DisplayItemType.WALLET, view.wallet, view.warning))
            }else{
                subject.onNext(DisplayItem(DisplayItemType.WALLET,view.wallet,null))
            }
        }

        /**
         * Does the same thing as onItemClick, so a listener cannot tell which of the two views was
         * tapped.
         */
        private fun onCheckMarkClick(view: WalletViewHolder) {
            if(view.warning != null) {
                subject.onNext(DisplayItem(DisplayItemType.WALLET, view.wallet, view.warning))
            }else{
                subject.onNext(DisplayItem(DisplayItemType.WALLET, view.wallet, null))
            }


        }


        /**
         * Hides the balance and shows the status text and action button, so the row shows either
         * the balance or a warning, never both.
         */
        private fun showWarning(warning: WalletWarning){
            this.warning = warning

            with(binding){
                balanceText.visibility = View.GONE
                actionButton.visibility = View.VISIBLE
                statusText.visibility = View.VISIBLE
                // The when is exhaustive over WalletWarning, so adding a constant forces a new
                // message here.
                statusText.text = when(warning){

                    WalletWarning.UNSELECTED_FUNDING_SOURCE -> context.resources.getString(R.string.payment_method_select_funding_source)
                    WalletWarning.UNSELECTED_RELOAD_AMOUNT -> context.resources.getString(R.string.payment_method_select_reload_amount)
                    WalletWarning.EXPIRED_FUNDING_SOURCE -> context.resources.getString(R.string.payment_method_expired_funding_source)

                }
            }
        }

        /**
         * Every view state is reset before any warning is applied, so a recycled holder does not
         * keep an earlier wallet's warning.
         */
        fun bind(wallet: Wallet, context: Context, selected: Boolean){
            this.wallet = wallet
            // Cleared first because the click handlers and the content description test it for
            // null.
            warning = null

            with(binding){
                //reset to default
                balanceText.visibility = View.VISIBLE
                actionButton.visibility = View.INVISIBLE
                statusText.visibility = View.INVISIBLE

                titleText.text = wallet.offer.name

                balanceText.text = context.resources.getString(R.string.cc_payment_balance,formatRoundedPrice(wallet.balance,wallet.offer.currency,context))


                // Warnings can overwrite each other, and the last showWarning call wins. For
                // example, with an expired card and flags that say a recharge is required but auto
                // recharge is off, the reload-amount message replaces the expired one.
                if(wallet.card != null && wallet.card!!.isExpired()){
                    showWarning(WalletWarning.EXPIRED_FUNDING_SOURCE)
                }

                // getOrNull returns null for a flag list that is too short. The funding-source
                // warning needs HAS_FUNDING_SOURCE to be exactly false, so a missing flag never
                // triggers it.
                flags?.let {

                    if (it.getOrNull(WalletFlagsOrder.RECHARGE_REQUIRED.ordinal) == true && it.getOrNull(WalletFlagsOrder.AUTO_RECHARGE_ENABLED.ordinal) != true) {
                        showWarning(WalletWarning.UNSELECTED_RELOAD_AMOUNT)
                    }else if(it.getOrNull(WalletFlagsOrder.HAS_FUNDING_SOURCE.ordinal) == false && wallet.card == null){
                        showWarning(WalletWarning.UNSELECTED_FUNDING_SOURCE)
                    }
                }


                // The content description that follows reads titleText, balanceText and statusText
                // after they have been set, so it must stay after the warning logic.
                walletCheckMarkImage.visibility = if(selected) View.VISIBLE else View.INVISIBLE

                // The balance is only read out when no warning text is set
                root.contentDescription = "${titleText.text}. ${balanceText.text.takeIf { warning == null } ?: ""}. ${statusText.text.takeIf { warning != null } ?: ""}.  ${if (selected) root.context.getString(R.string.selection_selected_assistive) else ""}"
                // Lets accessibility focus land on the whole row so the description is read as one
                // unit.
                root.setAccessibilityFocusable()
            }

        }
    }

    /**
     * A PayPal row has no data of its own, so taps emit a PAYPAL item with null data and no error.
     */
    inner class PayPalViewHolder constructor(private val binding: PayPalRowBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener { onItemClick(this) }
            binding.actionButton.setOnClickListener { onCheckMarkClick(this) }
        }

        private fun onItemClick(view: PayPalViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.PAYPAL,null, null))
        }

        private fun onCheckMarkClick(view: PayPalViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.PAYPAL,null, null))
        }


        /**
         * The description text comes from R.string.url_scheme, with the selected phrase appended
         * when checked.
         */
        fun bind(selected: Boolean){
            with(binding){
                checkMarkImage.visibility = if(selected) View.VISIBLE else View.INVISIBLE

                // When the row is not selected, the description ends with an empty segment after
                // the period.
                root.contentDescription = "${root.context.getString(R.string.url_scheme)}. ${if(selected) root.context.getString(R.string.selection_selected_assistive) else ""}"
                root.setAccessibilityFocusable()
            }

        }
    }


    /**
     * Google Pay rows, like PayPal rows, emit a data-less item on either tap.
     */
    inner class GooglePayViewHolder constructor(private val binding: GooglePayRowBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener { onItemClick(this) }
            binding.actionButton.setOnClickListener { onCheckMarkClick(this) }
        }

        private fun onItemClick(view: GooglePayViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY,null, null))
        }

        private fun onCheckMarkClick(view: GooglePayViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY,null, null))
        }


        /**
         * The visible title and the description use the same string resource, looked up through
         * two different contexts.
         */
        fun bind(selected: Boolean){
            with(binding){
                checkMarkImage.visibility = if(selected) View.VISIBLE else View.INVISIBLE
                val pm = root.context.getString(R.string.google_pay_title)
                titleText.text = context.resources.getString(R.string.google_pay_title)

                root.contentDescription = "${pm}. ${if(selected) root.context.getString(R.string.selection_selected_assistive) else ""}"
                root.setAccessibilityFocusable()
            }

        }
    }

    /**
     * Holders are recycled between enabled and disabled card rows, so bind sets clickability,
     * colours and alpha explicitly in both branches.
     */
    inner class CardViewHolder constructor(private val binding: AlphaActionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private lateinit var card: Card

        init {
            binding.root.setOnClickListener { onItemClick(this) }
            binding.actionButton.setOnClickListener { onCheckMarkClick(this) }

        }

        /**
         * Emits the card last bound to this holder, with no error and no checked flag.
         */
        private fun onItemClick(view: CardViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.CARD, view.card))
        }

        private fun onCheckMarkClick(view: CardViewHolder) {
            subject.onNext(DisplayItem(DisplayItemType.CARD, view.card))
        }


        /**
         * enabled comes from onBindViewHolder (true for allowed cards), and selected is the item's
         * checked flag.
         */
        fun bind(card: Card, context: Context, enabled: Boolean, selected: Boolean) {
            // The brand is derived from the bin when one is present, otherwise from the card
            // itself.
            val cardBrand = if (card.bin == null) {
                fromCard(card)
            } else {
                fromBin(card.bin!!)
            }
            // A card's own name takes precedence over the brand display name. For example, name
            // "Work" with tail "1234" gives "Work - 1234".
            val pmType = card.name ?: context.getString(cardBrand.displayName)
            val pmString = pmType?.let {
                it + " - " + card.tail
            }
            with(binding) {
                titleText.text = pmString
                iconImage.setImageDrawable(ContextCompat.getDrawable(context, cardBrand.icon))
                this@CardViewHolder.card = card
                // Enabled rows get full icon alpha, blue text and clickability.
                if (enabled) {
                    iconImage.resetAlpha()
                    titleText.setTextColor(ContextCompat.getColor(context, R.color.price_blue))
                    root.isClickable = true
                    // An expired but allowed card shows the subtitle and action button; unexpired
                    // cards hide both.
                    if (card.isExpired()) {
                        subtitleText.visibility = View.VISIBLE
                        actionButton.visibility = View.VISIBLE
                    } else {
                        subtitleText.visibility = View.GONE
                        actionButton.visibility = View.GONE

                    }
                } else {
                    // Disabled rows are made non-clickable, dimmed to half alpha and greyed, and
                    // never show the expired subtitle.
                    root.isClickable = false
                    iconImage.applyAlpha(0.5f)
                    titleText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.light_dark_gray
                        )
                    )
                    subtitleText.visibility = View.GONE
                    actionButton.visibility = View.GONE
                }
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift when selection changes.
                badgeImage.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                // The description is built from the pass_name string with pmString and ends with
                // the selected phrase when checked.
                root.contentDescription =
                    "${root.context.getString(R.string.pass_name, pmString)}.  ${if (selected) root.context.getString(
                        R.string.selection_selected_assistive
                    ) else ""}"
                root.setAccessibilityFocusable()
            }


        }

    }

    /**
     * Nested rather than inner because it reads no adapter state.
     */
    class TitleViewHolder constructor(private val binding: ListHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bindTitle(title: String) {
            binding.title.text = title
        }
    }

    /**
     * Set on wallet rows by WalletViewHolder.bind and passed to listeners in DisplayItem.error.
     */
    enum class WalletWarning{
        UNSELECTED_FUNDING_SOURCE,
        UNSELECTED_RELOAD_AMOUNT,
        EXPIRED_FUNDING_SOURCE
    }

    /**
     * data holds a String for TITLE, a Card for CARD, a Wallet for WALLET, and null for PAYPAL and
     * GOOGLEPAY. error holds a WalletWarning only for wallet taps, and checked marks the current
     * selection in the built rows.
     */
    data class DisplayItem constructor(val type: DisplayItemType, val data: Any?, val error: Any? = null, val checked: Boolean = false) {

        /**
         * Declaration order sets the ordinals used as view types, so reordering these constants
         * changes every view type value.
         */
        enum class DisplayItemType
        {WALLET,TITLE,CARD,PAYPAL, GOOGLEPAY
        }
    }
    companion object {

        /**
         * Both callbacks use full data-class equality, so an item whose checked flag or data
         * changes counts as a different item. The diff then removes the old row and inserts a new
         * one rather than updating it in place.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DisplayItem>(){

            override fun areItemsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                return oldItem == newItem
            }
        }
    }
}
