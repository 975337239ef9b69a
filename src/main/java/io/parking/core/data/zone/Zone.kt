package io.parking.core.data.zone

import io.parking.core.data.payments.PaymentOption

/**
 * True only when wallet is the zone's sole payment method, matched by lowercased enum name.
 */
fun Zone.isWalletOnly(): Boolean {
    return this.paymentMethods.contains(
        PaymentOption.PaymentOptionKeys.WALLET.name.lowercase()) &&
            this.paymentMethods.size == 1
}
