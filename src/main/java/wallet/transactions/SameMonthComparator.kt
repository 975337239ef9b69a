/*
 * Decides whether two wallet transactions fall in the same calendar month by parsing their ISO
 * zoned date strings.
 */
package wallet.transactions

import io.parking.core.data.wallet.Wallet
import org.threeten.bp.ZonedDateTime

internal object SameMonthComparator : (Wallet.Transaction, Wallet.Transaction) -> Boolean {
    override fun invoke(
        t1: Wallet.Transaction,
        t2: Wallet.Transaction
    ): Boolean {
        val firstDate = ZonedDateTime.parse(t1.date)
        val secondDate = ZonedDateTime.parse(t2.date)
        // The year is checked too, so the same month in different years counts as different.
        return firstDate.month == secondDate.month && firstDate.year == secondDate.year
    }
}
