package app.display

import app.display.PaymentMethodsFragment.PaymentAction

/**
 * What the payment list's add button does, from what the quote takes: a card or a wallet (or a
 * wallet offer) alone goes straight to adding it, both offer the choice, neither is an error.
 */
object PaymentActionResolver {
    fun resolve(@Suppress("UNUSED_PARAMETER") wallet: Boolean, walletOrOffer: Boolean, card: Boolean): PaymentAction = when {
        walletOrOffer && card -> PaymentAction.SHOW_OPTIONS
        card -> PaymentAction.ADD_CARD
        walletOrOffer -> PaymentAction.ADD_WALLET
        else -> PaymentAction.SHOW_ERROR
    }
}
