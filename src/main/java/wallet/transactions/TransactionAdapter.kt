/*
 * Shows wallet transactions in a RecyclerView, one row per transaction, with a month banner on the
 * first row of each month. setTransactions replaces the whole list and redraws it. getItemViewType
 * compares each row with the row before it through SameMonthComparator, onCreateViewHolder shows
 * or hides the banner by that type, and bind fills the banner only when it is visible. Amounts and
 * balances are formatted in the wallet currency given at construction.
 */
package wallet.transactions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.format.formatRoundedPrice
import io.parking.core.R
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.Wallet.Transaction.Type.ADJUSTMENT
import io.parking.core.data.wallet.Wallet.Transaction.Type.CREDIT
import io.parking.core.data.wallet.Wallet.Transaction.Type.DEBIT
import io.parking.core.data.wallet.Wallet.Transaction.Type.REFUND
import app.binding.ConstraintSevenTextBinding
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class TransactionAdapter constructor(
    val context: Context,
    val walletCurrency: String,
) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {

    /**
     * Starts empty, so the item count is zero until setTransactions is called.
     */
    private var transactions: List<Wallet.Transaction> = ArrayList()

    // The first transaction of each month leads its group and shows the date banner.
    override fun getItemViewType(position: Int): Int {
        val sameMonthComparator = SameMonthComparator
        // Only neighbours are compared: for months A, A, B, A, rows 0, 2 and 3 all lead, so the
        // list must already be grouped by month to get one banner per month.
        return if (position == 0 || (position >= 1 && !sameMonthComparator(transactions[position], transactions[position - 1])))
            DateBucket.DATE_LEAD.ordinal
        else
            DateBucket.DATE_MEMBER.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val binding: ConstraintSevenTextBinding =
            ConstraintSevenTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TransactionViewHolder(binding).apply {
            // Visibility is fixed here by view type, and RecyclerView reuses holders only within
            // the same type, so bind can rely on it.
            this.binding.firstText.visibility = if (viewType == DateBucket.DATE_LEAD.ordinal) View.VISIBLE else View.GONE
        }
    }

    fun setTransactions(value: List<Wallet.Transaction>) {
        transactions = value
        // There is no diffing: every row is rebound and every view type is recomputed.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        holder.bind(transactions[position])
    }

    override fun getItemCount(): Int = transactions.size

    inner class TransactionViewHolder(walletTransactionItemBinding: ConstraintSevenTextBinding) :
        RecyclerView.ViewHolder(walletTransactionItemBinding.root) {
        val binding: ConstraintSevenTextBinding = walletTransactionItemBinding

        fun bind(transaction: Wallet.Transaction) {
            with(binding) {
                val date = ZonedDateTime.parse(transaction.date)
                // The banner shows the abbreviated month and the year, and the row shows the short
                // weekday and the unpadded day of month, so the fifth shows 5.
                if (firstText.visibility == View.VISIBLE) firstText.text = date.format(DateTimeFormatter.ofPattern("MMM y"))
                secondText.text = date.format(DateTimeFormatter.ofPattern("E"))
                thirdText.text = date.format(DateTimeFormatter.ofPattern("d"))

                val amount = formatRoundedPrice(transaction.amount, walletCurrency, context)
                // This when covers the four types exhaustively, so a new type will not compile
                // until it is added here and in the block below.
                fourthText.text = when (transaction.type) {
                    DEBIT -> context.getString(R.string.billing_currency_debit, amount)
                    CREDIT -> context.getString(R.string.billing_currency_credit, amount)
                    ADJUSTMENT -> context.getString(R.string.billing_currency_adjustment, amount)
                    REFUND -> context.getString(R.string.billing_currency_refund, amount)
                }

                fifthText.text = when (transaction.type) {
                    DEBIT -> context.getString(R.string.billing_currency_debit_abv)
                    CREDIT -> context.getString(R.string.billing_currency_credit_abv)
                    ADJUSTMENT -> context.getString(R.string.billing_currency_adjustment_abv)
                    REFUND -> context.getString(R.string.billing_currency_refund_abv)
                }
                // The title shows the balance after this transaction, not the amount.
                titleText.text = context.getString(R.string.wallet_balance, formatRoundedPrice(transaction.newBalance, walletCurrency, context))
            }
        }
    }

    private enum class DateBucket {
        DATE_LEAD,
        DATE_MEMBER
    }
}
