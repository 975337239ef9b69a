package app.wallet.ui

import app.extensions.throttledClicks
import app.format.PaymentSheetBuilder
import app.payment.CardFormatter
import io.parking.core.data.payments.cards.Card
import ui.opensession.OpenSessionFragment

fun OpenSessionFragment.bindCards(cards: List<Card>) {
    val paymentSelector = binding.paymentSelector
    // Only a card whose isDefault is exactly true is preselected. With none, the selector keeps
    // its current item.
    val defaultCard = cards.firstOrNull { it.isDefault == true }
    defaultCard?.let {
        paymentSelector.setPaymentItem(CardFormatter(it))
    }

    // The handler uses the cards list captured at bind time. With no cards, a click opens
    // add-payment instead of the sheet.
    paymentSelector.throttledClicks().subscribe {
        if (cards.isEmpty()) {
            navHandler.showAddPaymentMethod(router, fromPaymentSelector = true)
        } else {
            showCardSelector(cards = cards)
        }
    }
    showEmptyState()

    showPaymentCards(cards)
}

/**
 * Does nothing if the fragment has no activity.
 */
fun OpenSessionFragment.showCardSelector(cards: List<Card>) {
    this.activity?.let {
        PaymentSheetBuilder(it).apply {
            setTitle(resources?.getString(R.string.title_payment_method_selector))
            setHeaderLayoutRes(R.layout.layout_header_payment_sheet)
            setItemLayoutRes(R.layout.layout_card_item)
            setCloseItemLayoutRes(R.layout.layout_add_item)
            setCards(cards = cards)
            setItemClickListener(action = { _, position ->
                // Handle item click
                showCards(position, cards)
            })
            // Set the close listener
            setActionListener(action = { _ ->
                hideLoader()
            })
            build().show()
            build()
        }
    }
}
