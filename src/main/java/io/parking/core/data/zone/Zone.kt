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

/** A zone the create-session flow can park in: one paid by space (space, single) or by plate (lpn). */
fun Zone.isValidZoneType(): Boolean = type == "space" || type == "single" || type == "lpn"
