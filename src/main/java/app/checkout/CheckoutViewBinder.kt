package app.checkout

import android.view.View
import app.display.BaseConfirmPaymentController
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.widgets.details.DetailsView
import paymentmethod.CardMethod
import paymentmethod.WalletMethod

/** Shows what checkout is paying: the quote's zone, space or plate, times, fees and total. */
object CheckoutViewBinder {
    @JvmStatic
    fun bindQuoteDetails(controller: BaseConfirmPaymentController, quote: Quote, view: View) {
        val details = view.findViewById<DetailsView>(R.id.details_view) ?: return
        val args = controller.args
        val res = view.resources
        val locationType = args.getString("BUNDLE_LOCATION_TYPE")?.ifEmpty { null } ?: res.getString(R.string.zone)
        val total = quote.paymentOptions?.firstOrNull()?.total ?: quote.total
        details.feesContainer.removeAllViews()
        details.bind(listOfNotNull(
            DetailsView.Item(DetailsView.Type.TITLE, res.getString(R.string.parking_summary)),
            DetailsView.Item(DetailsView.Type.STRING, Pair(res.getString(R.string.zone_number_format, locationType), args.getString("BUNDLE_ZONE_NUMBER"))),
            DetailsView.Item(DetailsView.Type.STRING, Pair(res.getString(R.string.zone_name_format, locationType), args.getString("BUNDLE_ZONE_NAME"))),
            args.getString("BUNDLE_SPACE_OR_LPN")?.ifEmpty { null }?.let {
                DetailsView.Item(DetailsView.Type.STRING, Pair(res.getString(R.string.space_or_plate), it))
            },
            DetailsView.Item(DetailsView.Type.TIME, DetailsView.Time(res.getString(R.string.session_starts), quote.startTime, null)),
            DetailsView.Item(DetailsView.Type.TIME, DetailsView.Time(res.getString(R.string.parking_expired), quote.endTime, null)),
            DetailsView.Item(DetailsView.Type.FEE, Pair(res.getString(R.string.parking_fee), DetailsView.Total(quote.total, quote.currency))),
            DetailsView.Item(DetailsView.Type.TOTAL, DetailsView.Total(total, quote.currency))
        ))
    }

    /** What can still be done to the quote: a validation code, until one has made it free. */
    @JvmStatic
    fun bindQuoteActions(controller: BaseConfirmPaymentController, quote: Quote, view: View) {
        view.findViewById<View>(R.id.master_card)?.visibility = if (quote.isFullyValidated()) View.GONE else View.VISIBLE
    }
}

/** Keeps the shared choice in step with the method the selector shows. */
fun BaseConfirmPaymentController.applyPaymentItem(paymentItem: payment.PaymentItem) {
    when (paymentItem) {
        is CardMethod -> if (paymentSharedViewModel.selectedCard.value != paymentItem.card) paymentSharedViewModel.setSelectedCard(paymentItem.card)
        is WalletMethod -> paymentSharedViewModel.updateWallet(paymentItem.wallet)
    }
}

/** A card must be verified before it pays only where the operator uses session cards. */
fun BaseConfirmPaymentController.requiresCardVerification(): Boolean =
    isSessionCard && paymentSharedViewModel.selectedCard.value != null

/**
 * The payment a new quote starts with: the account's wallet for a wallet-only quote (none yet: no
 * payment, and the cards that can buy one), else the card last used, the default card, or the first.
 */
fun BaseConfirmPaymentController.observeSessionPayment(quote: Quote) {
    if (quote.isWalletOnly()) {
        viewModel.cards.observe(this) { cards = it.data.orEmpty() }
        viewModel.getWallets().observe(this) { resource ->
            if (resource.status == Status.LOADING) return@observe
            viewModel.processing.postValue(false)
            wallets = resource.data.orEmpty()
            wallets.firstOrNull()?.let {
                paymentSharedViewModel.selectPaymentMethod(WalletMethod(it))
                paymentSharedViewModel.updateWallet(it)
                showWalletOnlyState()
            } ?: paymentSharedViewModel.reset()
        }
        return
    }
    viewModel.cards.observe(this) { resource ->
        if (resource.status == Status.LOADING) return@observe
        viewModel.processing.postValue(false)
        cards = resource.data.orEmpty()
        if (paymentSharedViewModel.selectedMethod.value != null) return@observe
        val card = cards.firstOrNull { it.id == viewModel.getLastUsedCardId() } ?: cards.firstOrNull { it.isDefault } ?: cards.firstOrNull()
        card?.let {
            paymentSharedViewModel.setSelectedCard(it)
            paymentSharedViewModel.selectPaymentMethod(CardMethod(it))
        }
    }
}
