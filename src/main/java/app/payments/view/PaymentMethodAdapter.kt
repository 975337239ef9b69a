/*
 * Backs a RecyclerView of payment methods grouped under title rows, in this order: Google Pay,
 * wallets, cards, then PayPal. Setting any of the source properties rebuilds the whole flat
 * DisplayItem list and submits it, and the DiffUtil callback works out which rows changed. A row's
 * view type is the ordinal of its DisplayItemType, and onCreateViewHolder and onBindViewHolder
 * both switch on it to pair each item with its holder. Holders mark the row that matches
 * selectedMethod. When tapped, a holder pushes a DisplayItem with its row type and data to the
 * adapter's subject.
 */
package app.payments.view

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import app.binding.AlphaActionBinding
import app.binding.GooglePayRowBinding
import app.binding.ListHeaderBinding
import app.binding.PayPalRowBinding
import app.binding.WalletRowBinding
import dialogs.AlertDialogBuilder
import app.display.PaymentMethodAdapter.DisplayItem
import app.display.PaymentMethodAdapter.DisplayItem.DisplayItemType
import app.display.PaymentMethodAdapter.TitleViewHolder
import app.format.formatRoundedPrice
import app.format.setAccessibilityFocusable
import payment.PaymentItem
import paymentmethod.CardMethod
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import paymentmethod.WalletMethod
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import ui.base.DiffListAdapter

/**
 * selectedMethod is fixed at construction, and no setter here changes it. Checked flags are
 * recomputed from it on every rebuild.
 */
class PaymentMethodAdapter(private val context: Context, private val selectedMethod: PaymentItem?) :
    DiffListAdapter<DisplayItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    /**
     * Dims the Google Pay row, and makes a tap on that row show a warning dialog instead of
     * emitting a selection. Like every property below, setting it rebuilds and resubmits the list
     * even when the value is unchanged.
     */
    var hasWarning: Boolean = false
        set(value) {
            field = value
            rebuildItems()
        }
    var showGooglePay: Boolean = false
        set(value) {
            field = value
            rebuildItems()
        }
    /**
     * A non-null value adds the PayPal section, and the id itself becomes that row's data.
     */
    var paypalId: Long? = null
        set(value) {
            field = value
            rebuildItems()
        }

    /**
     * Card rows appear in the order of this list. An empty list drops the section and its title.
     */
    var cards: List<Card> = ArrayList()
        set(value) {
            field = value
            rebuildItems()
        }

    var wallets: List<Wallet> = ArrayList()
        set(value) {
            field = value
            rebuildItems()
        }

    /**
     * Each section starts with a TITLE row before its items and is skipped when it has nothing to
     * show. Example: showGooglePay false, one wallet, two cards and paypalId null give TITLE,
     * WALLET, TITLE, CARD, CARD.
     */
    private fun rebuildItems() {
        val list = mutableListOf<DisplayItem>()
        if (showGooglePay) {
            val isChecked = (selectedMethod is GooglePayMethod)
            list.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.payment_googleWallet)))
            list.add(DisplayItem(DisplayItemType.GOOGLEPAY,"",checked = isChecked))
        }
        if (wallets.isNotEmpty()) {
            list.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.payment_wallets)))
            for (wallet in wallets) {
                // Wallet and card rows are checked by matching id. Google Pay and PayPal are
                // checked by type alone, since each has at most one row.
                val isChecked = selectedMethod is WalletMethod && selectedMethod.wallet.id == wallet.id
                list.add(DisplayItem(DisplayItemType.WALLET, wallet, checked = isChecked))
            }
        }
        if (cards.isNotEmpty()) {
            list.add(DisplayItem(DisplayItemType.TITLE, context.resources.getString(R.string.payment_creditCards)))
            for (card in cards) {
                val isChecked = selectedMethod is CardMethod && selectedMethod.card.id == card.id
                list.add(DisplayItem(DisplayItemType.CARD, card, checked = isChecked))
            }
        }
        if (paypalId != null) {
            val isChecked = selectedMethod is PayPalMethod
            // This title is fixed text, not a string resource.
            list.add(DisplayItem(DisplayItemType.TITLE, "PayPal"))
            list.add(DisplayItem(DisplayItemType.PAYPAL, paypalId, checked = isChecked))
        }
        submitList(list)
    }

    /**
     * The enum ordinal serves as the view type. Both switches below compare against ordinals, so
     * they stay consistent with each other.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val viewType = getItemViewType(position)
        // The casts depend on onCreateViewHolder having built the matching holder for the same
        // ordinal. They also depend on item.data holding the type that rebuildItems stored for
        // that row type.
        if (viewType == DisplayItemType.TITLE.ordinal) {
            (holder as TitleViewHolder).bindTitle(item.data as String)
        } else if (viewType == DisplayItemType.WALLET.ordinal) {
            (holder as WalletViewHolder).bind(item.data as Wallet, context, item.checked)
        } else if (viewType == DisplayItemType.CARD.ordinal) {
            (holder as CardViewHolder).bind(item.data as Card, context, item.checked)
        } else if (viewType == DisplayItemType.PAYPAL.ordinal) {
            (holder as PayPalViewHolder).bind(item.data as Long, item.checked)
        } else if (viewType == DisplayItemType.GOOGLEPAY.ordinal) {
            (holder as GooglePayViewHolder).bind(item.checked)
        }
    }
    /**
     * The other four types are matched first, so only WALLET reaches the final else.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DisplayItemType.TITLE.ordinal) {
            TitleViewHolder(
                ListHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else if (viewType == DisplayItemType.CARD.ordinal) {
            CardViewHolder(
                AlphaActionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else if (viewType == DisplayItemType.PAYPAL.ordinal) {
            PayPalViewHolder(
                PayPalRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else if (viewType == DisplayItemType.GOOGLEPAY.ordinal) {
            GooglePayViewHolder(
                GooglePayRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else {
            WalletViewHolder(
                WalletRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    /**
     * Tapping the row or the action button emits the same CARD item, so both act as a selection of
     * this card.
     */
    inner class CardViewHolder(private val binding: AlphaActionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Set in bind. It must be bound before any click reaches the listeners, because lateinit
         * throws if read first.
         */
        private lateinit var card: Card

        /**
         * Listeners are attached once per holder and read the card field at click time. A recycled
         * holder therefore reports whatever card it was last bound to.
         */
        init {
            // Set the click listener for row
            binding.root.setOnClickListener { view -> onCardClicked(this@PaymentMethodAdapter, this, view) }
            // Set the click listener for action button
            binding.actionButton.setOnClickListener { view -> onActionClicked(this@PaymentMethodAdapter, this, view) }
        }

        private fun onCardClicked(adapter: PaymentMethodAdapter, holder: CardViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.CARD, holder.card))
        }

        private fun onActionClicked(adapter: PaymentMethodAdapter, holder: CardViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.CARD, holder.card))
        }

        /**
         * Every branch sets the action button, both alphas and the subtitle, because a recycled
         * holder may carry the state of an earlier card.
         */
        fun bind(item: Card, context: Context, checked: Boolean) {
            card = item
            val header = getLabel(item, context)
            binding.titleText.text = header
            binding.iconImage.setImageDrawable(getBrandIcon(item, context))
            // Expired cards draw at half alpha and show the action button and expired subtitle.
            if (item.isExpired()) {
                // Show expired message
                binding.actionButton.visibility = View.VISIBLE
                binding.iconImage.alpha = .5f
                binding.titleText.alpha = .5f
                binding.subtitleText.visibility = View.VISIBLE
            } else {
                binding.actionButton.visibility = View.GONE
                binding.iconImage.alpha = 1f
                binding.titleText.alpha = 1f
                // Hide expired message
                binding.subtitleText.visibility = View.GONE
            }
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout doesn't shift
            // when the selection changes.
            binding.badgeImage.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            val rootContext = binding.root.context
            // The spoken text is the card label inside the credit card string, followed by
            // "selected" when checked. Otherwise it has a trailing empty part.
            val label = rootContext.getString(R.string.label_earnBasis_creditCard, header)
            val selectedLabel = if (checked) rootContext.getString(R.string.label_selected) else ""
            binding.root.contentDescription = "$label.  $selectedLabel"
            binding.root.setAccessibilityFocusable()
        }
    }

    inner class GooglePayViewHolder(private val binding: GooglePayRowBinding) :
        RecyclerView.ViewHolder(
            binding.root
        ) {
        /**
         * Both listeners emit a GOOGLEPAY item with empty data. Only the row path checks
         * hasWarning first.
         */
        init {
            // Set the click listener for row
            binding.root.setOnClickListener { view -> onRowClicked(this@PaymentMethodAdapter, this, view) }
            // Set the click listener for action button
            binding.actionButton.setOnClickListener {view -> onCheckClicked(this@PaymentMethodAdapter, view) }
        }

        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        /**
         * With hasWarning set, the tap only shows an OK dialog, and nothing is pushed to the
         * subject.
         */
        private fun onRowClicked(adapter: PaymentMethodAdapter, holder: GooglePayViewHolder, view: View?) {
            if (adapter.hasWarning) {
                AlertDialogBuilder(holder.binding.root.context)
                    .setMessage(ContextCompat.getString(holder.binding.root.context, R.string.warning_googlePay))
                    .setPositiveButton(R.string.button_ok, ::dismissDialog)
                    .show()
            } else {
                adapter.subject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, ""))
            }
        }

        /**
         * The action button emits directly, without the hasWarning check that the row tap makes.
         */
        private fun onCheckClicked(adapter: PaymentMethodAdapter, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.GOOGLEPAY, ""))
        }

        /**
         * Reads the adapter's hasWarning rather than anything on the item. It dims the logo and
         * icon to half alpha and shows the warning icon together.
         */
        fun bind(checked: Boolean) {
            binding.logoImage.alpha = if (hasWarning) 0.5f else 1f
            binding.iconImage.alpha = if (hasWarning) 0.5f else 1f
            binding.warningIcon.visibility = if (hasWarning) View.VISIBLE else View.GONE
            binding.checkMarkImage.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            val context = binding.root.context
            val walletName = context.getString(R.string.payment_googleWallet)
            val selectedLabel = if (checked) context.getString(R.string.label_selected) else ""
            // Reads as the Google Wallet name followed by "selected" when checked, or by nothing
            // when not checked.
            binding.root.contentDescription = "$walletName. $selectedLabel"
            binding.root.setAccessibilityFocusable()
        }
    }

    inner class PayPalViewHolder(private val binding: PayPalRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * A holder-local copy of the bound id. Inside this class it shadows the adapter's
         * paypalId, so clicks report the value last passed to bind.
         */
        private var paypalId: Long = 0

        init {
            // Set the click listener for row
            binding.root.setOnClickListener { view -> onRowClicked(this@PaymentMethodAdapter, this, view) }
            // Set the click listener for action button
            binding.actionButton.setOnClickListener { view -> onActionClicked(this@PaymentMethodAdapter, this, view) }
        }

        /**
         * The row and the action button emit the same PAYPAL item that carries this holder's id.
         */
        private fun onRowClicked(adapter: PaymentMethodAdapter, holder: PayPalViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.PAYPAL, holder.paypalId))
        }

        private fun onActionClicked(adapter: PaymentMethodAdapter, holder: PayPalViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.PAYPAL, holder.paypalId))
        }

        fun bind(payPalId: Long, checked: Boolean) {
            paypalId = payPalId
            // INVISIBLE keeps the check mark's space reserved when the row isn't selected.
            binding.checkMarkImage.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            val context = binding.root.context
            val walletName = context.getString(R.string.label_payment_paypal_account)
            val selectedLabel = if (checked) context.getString(R.string.label_selected) else ""
            binding.root.contentDescription = "$walletName. $selectedLabel"
            binding.root.setAccessibilityFocusable()
        }
    }

    inner class WalletViewHolder(private val binding: WalletRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Set in bind before any click can read it.
         */
        private lateinit var wallet: Wallet

        init {
            // Set the click listener for row
            binding.root.setOnClickListener { view -> onRowClicked(this@PaymentMethodAdapter, this, view) }
            // Set the click listener for action button
            binding.actionButton.setOnClickListener { view -> onActionClicked(this@PaymentMethodAdapter, this, view) }
        }

        /**
         * The row and the action button both emit a WALLET item that carries the bound wallet.
         */
        private fun onRowClicked(adapter: PaymentMethodAdapter, holder: WalletViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
        }

        private fun onActionClicked(adapter: PaymentMethodAdapter, holder: WalletViewHolder, view: View?) {
            adapter.subject.onNext(DisplayItem(DisplayItemType.WALLET, holder.wallet))
        }

        /**
         * Shows the balance and hides and clears the status and action button when the wallet has
         * PayPal, a third party, or an unexpired card. Otherwise the balance is hidden and the status shows "expired" for
         * an expired card, or "set up" when there is no card.
         */
        private fun updateStatus(card: Card?, hasPaypal: Boolean, hasThirdParty: Boolean) {
            if (hasPaypal || hasThirdParty || (card != null && !card.isExpired())) {
                binding.balanceText.visibility = View.VISIBLE
                binding.actionButton.visibility = View.GONE
                binding.statusText.visibility = View.GONE
                // Clearing the text matters: bind reads statusText to decide whether to speak the
                // balance.
                binding.statusText.text = ""
                return
            }
            binding.balanceText.visibility = View.GONE
            binding.actionButton.visibility = View.VISIBLE
            binding.statusText.visibility = View.VISIBLE
            // This branch runs only with no PayPal, no third party, and either no card or an
            // expired one. An expired card gets the expired label, and a missing card gets the
            // set-up label.
            val text: String = if (card != null && card.isExpired()) {
                context.resources.getString(R.string.label_creditCardExpired)
            } else {
                context.resources.getString(R.string.label_setUp)
            }
            binding.statusText.text = text
        }

        /**
         * updateStatus must run before the accessibility label is built, since the label chooses
         * between the balance and the status by checking statusText.
         */
        fun bind(item: Wallet, context: Context, checked: Boolean) {
            wallet = item
            binding.titleText.text = item.offer.name
            // The balance is formatted with the offer's currency through formatRoundedPrice and
            // placed into the balance string resource.
            binding.balanceText.text = context.resources.getString(R.string.label_balance_formatted, formatRoundedPrice(item.balance,item.offer.currency, context))
            updateStatus(item.card, item.paypal_id != null, item.thirdParty != null)
            binding.walletCheckMarkImage.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            val rootContext = binding.root.context
            // Speaks the balance only when there is no status text. A wallet needing set-up reads
            // as title, an empty part, then the set-up text. A usable wallet reads as title,
            // balance, then an empty status.
            val balanceLabel =
                if (!binding.statusText.text.isNullOrEmpty()) "" else binding.balanceText.text ?: ""
            val label = "${binding.titleText.text}. $balanceLabel. ${binding.statusText.text}"
            val selectedLabel = if (checked) rootContext.getString(R.string.label_selected) else ""
            binding.root.contentDescription = "$label.  $selectedLabel"
            binding.root.setAccessibilityFocusable()
        }
    }

    companion object {
        /**
         * Both checks use DiffUtil's equality test on DisplayItem. An item counts as the same only
         * when it is fully equal, so a row whose data or checked flag changed is removed and
         * inserted rather than updated in place.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<DisplayItem> =
            object : DiffUtil.ItemCallback<DisplayItem>() {
                override fun areItemsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                    return oldItem == newItem
                }

                override fun areContentsTheSame(oldItem: DisplayItem, newItem: DisplayItem): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
