/*
 * Looks up offer figures among a payment option's wallet items by matching each item's type to a
 * lowercased key name.
 */
package io.parking.core.data.payments

import io.parking.core.data.lineitem.LineItem

fun PaymentOption.getOfferBalance(): Float? {
    return walletItems?.find {
        it.type == PaymentOption.PaymentOptionKeys.CHARGE_VALUE.name.lowercase()
    }?.amount
}

/**
 * Unlike the balance, a missing cost reads as zero rather than null.
 */
fun PaymentOption.getOfferCost(): Float {
    return walletItems?.find {
        it.type == PaymentOption.PaymentOptionKeys.CHARGE_AMOUNT.name.lowercase()
    }?.amount ?: 0.0f
}
