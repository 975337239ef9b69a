/*
 * Shows a wallet-selection screen for buying with an offer, built on the PaymentMethodFragment
 * hooks it overrides. getInstance packs the quote id and origin flag into arguments, and
 * requestQuote loads that quote and turns its offer options into WalletItems. bindWalletItem fills
 * a fee breakdown for a fare, while updateWalletList leaves the view unchanged. On confirm it
 * requires a selected payment item, saves the quote with the shared view model's selected wallet
 * item, and navigates back.
 */
package wallet

import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.ui.switches.AppToolbar
import io.parking.core.R
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.offerOptions
import io.parking.core.ui.widgets.details.DetailsView
import ui.message.MessageFactory
import ui.theme.PassTheme

class PurchaseWalletController(
    args: Bundle
) : PaymentMethodFragment(args) {

    // Uses the constructor arguments captured at creation time
    private val onConfirmClick = View.OnClickListener {
        // With no selected payment item, an error message is shown and nothing is saved. The
        // localized string is used, or the literal fallback when resources are unavailable.
        if (paymentSelector.getPaymentItem() == null) {
            val errorMessage = resources?.getString(R.string.payment_invalid_payment_method)
                ?: "Please select a valid payment type to continue"
            showMessage(MessageFactory.create(errorMessage))
            return@OnClickListener
        }

        val quote = viewModel.getPaymentItems().value
        val walletItem = paymentSharedViewModel.selectedWalletItem

        // If either the quote or the shared wallet item is null, nothing is saved and the screen
        // stays open without any message.
        if (quote != null && walletItem != null) {
            savePaymentData(quote, walletItem)
            // getBoolean reads false when the key is absent, so the checkout flag is set only for
            // instances created with isFromCheckout true.
            if (args.getBoolean(ARG_FROM_CARD)) {
                paymentSharedViewModel.isFromCheckoutCardList = true
            }
            navigateBack()
        }
    }

    override fun setTitle(title: String) {
        super.setTitle(title)
        // Every call replaces the toolbar's Compose content, which is disposed when the view
        // tree's lifecycle is destroyed.
        view?.findViewById<ComposeView>(R.id.toolbarContainer)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    AppToolbar(
                        showBackButton = true,
                        onBackPressed = { handleBack() }
                    )
                }
            }
        }
    }

    override fun updateWalletList(
        view: View,
        walletItems: List<WalletItem>
    ) {
        // Intentionally empty
    }

    override fun bindWalletItem(
        view: View,
        currency: String,
        convertedFare: Float?,
        fareAmount: Float
    ) {
        val detailsView = view.findViewById<DetailsView>(R.id.detailsView)
        // Old fee rows are cleared first so that repeated bindings do not stack duplicate rows.
        detailsView.feesContainer.removeAllViews()

        val titleText = view.resources.getString(R.string.pass_payment_purchase_total)
        val passTotalText = view.resources.getString(R.string.pass_payment_pass_total)
        val passRemainderText = view.resources.getString(R.string.pass_payment_pass_remainder)

        var passTotalRow = DetailsView.Row(
            DetailsView.Type.FEE,
            Pair(passTotalText, DetailsView.Amount(fareAmount, currency))
        )
        var passRemainderRow: DetailsView.Row? = null
        // With a converted fare, the pass total shows the converted amount and a remainder row is
        // added. For example, fareAmount 10 and convertedFare 4 give a pass total of 4 and a
        // remainder of 6. The TOTAL row still shows 10.
        if (convertedFare != null) {
            val remainder = fareAmount - convertedFare
            passTotalRow = DetailsView.Row(
                DetailsView.Type.FEE,
                Pair(passTotalText, DetailsView.Amount(convertedFare, currency))
            )
            passRemainderRow = DetailsView.Row(
                DetailsView.Type.FEE,
                Pair(passRemainderText, DetailsView.Amount(remainder, currency))
            )
        }

        // listOfNotNull drops the remainder row when no converted fare was given.
        val rows = listOfNotNull(
            DetailsView.Row(DetailsView.Type.TITLE, titleText),
            passTotalRow,
            passRemainderRow,
            DetailsView.Row(
                DetailsView.Type.TOTAL,
                DetailsView.Amount(fareAmount, currency)
            )
        )
        
        detailsView.setRows(rows)
    }

    override fun getScreenName(): String {
        return "select_wallet"
    }

    override fun requestQuote(
        callback: (List<WalletItem>?, Quote?) -> Unit
    ) {
        // getLong returns 0 when the key is missing, which happens when getInstance received a
        // null quoteId.
        val quoteId = args.getLong(ARG_QUOTE_ID)
        // The callback runs again for every value the observed quote delivers, not just once.
        viewModel.getQuote(quoteId).observe(this) { quote ->
            if (quote == null) {
                // A null quote reaches the callback as a null list and a null quote.
                callback(null, quote)
                return@observe
            }

            // Options without an offer are skipped, so the list can be shorter than offerOptions
            // or empty.
            val walletItems = quote.offerOptions.mapNotNull { offerOption ->
                offerOption.offer?.let { offer ->
                    WalletItem(
                        id = offer.id,
                        type = "OFFER",
                        currency = quote.currency,
                        fare = offerOption.offerBalance,
                        credits = offerOption.offerCost,
                        name = offerOption.offer?.name ?: "Default Offer Name",
                        null,
                        null
                    )
                }
            }

            callback(walletItems, quote)
        }
    }

    override fun getConfirmClickListener(): View.OnClickListener {
        return onConfirmClick
    }

    companion object {
        private const val ARG_QUOTE_ID = "QUOTE_ID"
        private const val ARG_FROM_CARD = "FROM_CHECKOUT_CARD_LIST"

        fun getInstance(
            quoteId: Long?,
            isFromCheckout: Boolean
        ): PurchaseWalletController {
            val args = Bundle().apply {
                // A null quoteId leaves the key out of the arguments entirely.
                quoteId?.let { putLong(ARG_QUOTE_ID, it) }
                putBoolean(ARG_FROM_CARD, isFromCheckout)
            }
            return PurchaseWalletController(args)
        }
    }
}
