/*
 * Binds a card list to the open-session payment selector. bindCards preselects the card flagged as
 * default and subscribes throttled clicks: with no cards the click opens the add-payment flow,
 * otherwise showCardSelector opens a sheet. In that sheet, a tapped row passes its position and
 * the same list to onCardSelected, and the action item calls openAddCard.
 */
package app.wallet.ui

import extensions.throttledClicks
import app.format.PaymentSheetBuilder
import io.parking.core.R
import io.parking.core.data.payments.cards.Card
import paymentmethod.CardMethod
import ui.opensession.OpenSessionFragment

fun OpenSessionFragment.bindCards(cards: List<Card>) {
    val paymentSelector = binding.paymentSelector
    // A null isDefault counts as not default. If no card is default, the selector keeps its
    // current item.
    val defaultCard = cards.firstOrNull { it.isDefault == true }
    defaultCard?.let {
        paymentSelector.paymentItem = CardMethod(it)
    }

    paymentSelector.throttledClicks().subscribe {
        // The list captured at bind time decides the branch, so a later change to the cards needs
        // a new bindCards call.
        if (cards.isEmpty()) {
            navHandler.showAddPaymentMethod(router, fromPaymentSelector = true)
        } else {
            showCardSelector(cards = cards)
        }
    }
    showEmptyState()

    showPaymentCards(cards)
}

fun OpenSessionFragment.showCardSelector(cards: List<Card>) {
    // Nothing is shown while the fragment has no activity.
    this.activity?.let {
        PaymentSheetBuilder(it).apply {
            title = resources?.getString(R.string.title_payment_method_selector)
            headerLayoutRes = R.layout.layout_header_payment_sheet
            itemLayoutRes = R.layout.layout_card_item
            closeItemLayoutRes = R.layout.layout_add_item
            this.cards = cards
            itemClickListener = { _, position ->
                // Handle item click
                onCardSelected(position, cards)
            }
            // Set the close listener
            actionListener = { _ ->
                openAddCard()
            }
            build().show()
            build()
        }
    }
}
