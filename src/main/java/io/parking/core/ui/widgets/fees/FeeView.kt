/*
 * Renders a table of price rows from a list of line items, taking each row's label, layout and
 * position from the item's type. Callers pass fees through setFeesWithTotal or
 * setFeesWithWalletTotal. These append a synthetic total item, sort by the type's order, and store
 * the list together with the currency code. refreshFeeRows then rebuilds every row from that
 * stored state. The title comes from the first FeeView style attribute at inflation and can be
 * replaced later through its property.
 */
package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import io.parking.core.R
import app.format.formatPrice
import app.format.formatRoundedPrice
import io.parking.core.data.lineitem.LineItem
import java.util.Locale
import rows.FeeRowView

class FeeView : TableLayout {
    /**
     * The setter writes straight into the inflated title view, so it works only after list_fees
     * has been inflated into this table.
     */
    var title: String? = null
        set(value) {
            field = value
            requireViewById<TextView>(R.id.title).setText(value)
        }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflation must come before the title assignment below, because the title setter looks up
        // R.id.title and would fail without it.
        View.inflate(getContext(), R.layout.list_fees, this)
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FeeView,
            0, 0)

        try {
            title = a.getString(0)
        } finally {
            a.recycle()
        }
    }

    /**
     * Maps the item's type string to a constant case-insensitively, e.g. "tax" becomes TAX. A type
     * with no matching constant makes valueOf throw IllegalArgumentException, which aborts sorting
     * or rendering.
     */
    private fun parseFeeType(fee: LineItem): FeeType {
        return FeeType.valueOf(fee.type.uppercase(Locale.ROOT))
    }

    private var fees: List<LineItem>? = null
    private var showConvenienceFee = false
    /**
     * Every formatted amount uses this code, and it keeps its last value until another set call
     * replaces it.
     */
    private var currencyCode = "USD"

    private fun setFees(fees: List<LineItem>) {
        this.fees = fees
        refreshFeeRows()
    }

    /***
     * Adds a new row to the bottom of the fee rows which shows the total to be paid by the driver.
     */
    fun setFeesWithTotal(
        currencyCode: String,
        fees: List<LineItem>,
        total: Float?,
        showConvenienceFee: Boolean
    ) {
        this.currencyCode = currencyCode

        // Copies the input so that appending the total leaves the caller's list unchanged.
        val feesList = fees.toMutableList();
        total?.let  {
            // The enum name serves as the type string so parseFeeType maps it back to TOTAL, whose
            // order of 99 places it after every other type.
            feesList.add(LineItem(FeeType.TOTAL.toString(), it))
        }

        // The sort is stable, so items that share an order keep their input order. VALIDATION and
        // DISCOUNT both have order 4, so a DISCOUNT given before a VALIDATION stays first.
        val feesSorted = feesList.sortedWith(
            compareBy { feeType ->
                parseFeeType(
                    feeType
                ).order
            }
        )

        this.showConvenienceFee = showConvenienceFee
        setFees(feesSorted)
    }

    /**
     * Unlike setFeesWithTotal, the total is required and is labelled with the onboarding
     * new-balance type. showConvenienceFee is not touched here, so it keeps whatever the last
     * setFeesWithTotal call set.
     */
    fun setFeesWithWalletTotal(currencyCode: String, fees: List<LineItem>, total: Float) {
        this.currencyCode = currencyCode

        val feesList = fees.toMutableList();

        feesList.add(LineItem(FeeType.WALLET_TOTAL_ONBOARDING.toString(), total))
        val feesSorted = feesList.sortedWith(
            compareBy { feeType ->
                parseFeeType(
                    feeType
                ).order
            }
        )

        setFees(feesSorted)
    }

    fun refreshFeeRows() {
        // Clearing first means each call rebuilds the rows from fees instead of adding to rows
        // from an earlier call.
        requireViewById<LinearLayout>(R.id.feeRowsLayout).removeAllViews()
        fees?.forEach { fee ->

            val parsedType = parseFeeType(fee)

            val row = FeeRowView(context, layoutRes = parsedType.layoutRes)
            // Only TOTAL goes through formatPrice; every other type, including WALLET_TOTAL and
            // WALLET_TOTAL_ONBOARDING, uses formatRoundedPrice.
            val formattedPrice: String = if (FeeType.TOTAL == parsedType) {
                formatPrice(
                    fee.amount,
                    currencyCode,
                    context
                )
            } else {
                formatRoundedPrice(
                    fee.amount,
                    currencyCode,
                    context
                )
            }


            val priceLabel = context.getString(parsedType.displayName)
            row.setValues(formattedPrice, priceLabel)
            requireViewById<LinearLayout>(R.id.feeRowsLayout).addView(row)

            // When enabled, a row with an empty amount and the FEE_FREE label is inserted directly
            // after each convenience fee row.
            if (showConvenienceFee && FeeType.CONVENIENCE == parsedType) {
                val rowFeeFree =
                    FeeRowView(context, layoutRes = R.layout.list_row_fee)
                val priceLabelFeeFree = context.getString(R.string.FEE_FREE)
                rowFeeFree.setValues("", priceLabelFeeFree)
                requireViewById<LinearLayout>(R.id.feeRowsLayout).addView(rowFeeFree)
            }
        }
    }

    /**
     * Each constant ties a type string to a label resource, a row layout and a sort key. Total
     * types use list_row_fee_total and order 99 to sink to the bottom, while the wallet types
     * reuse orders 0 and 1.
     */
    internal enum class FeeType(@StringRes val displayName: Int, @LayoutRes val layoutRes: Int, val order: Int) {
        FEE(
            R.string.FEE,
            R.layout.list_row_fee,
            0
        ), SURCHARGE(
            R.string.PENALTY_TITLE,
            R.layout.list_row_fee,
            1
        ),
        TAX(R.string.SALES_TAX, R.layout.list_row_fee, 2),
        CONVENIENCE(
            R.string.CONVENIENCE_FEE,
            R.layout.list_row_fee,
            3
        ),
        VALIDATION(
            R.string.VALIDATION,
            R.layout.list_row_fee,
            4
        ),
        DISCOUNT(R.string.VALIDATION, R.layout.list_row_fee, 4),
        ORIGINAL(
            R.string.ORIGINAL_PRICE,
            R.layout.list_row_fee,
            5
        ),
        SMS(R.string.SMS_CHARGE, R.layout.list_row_fee, 6),
        TOTAL(
            R.string.TOTAL,
            R.layout.list_row_fee_total,
            99
        ),
        WALLET_FUNDS(
            R.string.PARKING_FUNDS,
            R.layout.list_row_fee,
            0
        ),
        WALLET_BALANCE(
            R.string.ACCOUNT_BALANCE,
            R.layout.list_row_fee,
            1
        ),
        WALLET_TOTAL(
            R.string.TOTAL_TO_PAY,
            R.layout.list_row_fee_total,
            99
        ),
        WALLET_FUNDS_ONBOARDING(
            R.string.PARKING_FUNDS_LABEL,
            R.layout.list_row_fee,
            0
        ),
        WALLET_BALANCE_ONBOARDING(
            R.string.FORMAT_TOPOFF_BALANCE_TITLE,
            R.layout.list_row_fee,
            1
        ),
        WALLET_TOTAL_ONBOARDING(
            R.string.NEW_BALANCE,
            R.layout.list_row_fee_total,
            99
        );
    }
}
