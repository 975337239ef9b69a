package io.parking.core.data.quote

import io.parking.core.data.payments.PaymentOption

/** The payment methods the quote can be paid with (lowercased names), those its options name. */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.flatMap { it.paymentMethods }?.distinct()

/** The ways to pay that checkout offers for the quote: its payment methods. */
val Quote.acceptedPaymentTypes: List<String>
    get() = acceptedPaymentMethods.orEmpty()

/** The card brands among the quote's payment methods. */
val Quote.supportedAcceptedCards: List<String>
    get() = acceptedPaymentMethods.orEmpty().filter { m -> PaymentOption.PaymentOptionCreditCards.entries.any { it.name.lowercase() == m } }

/** The payment methods that can buy the quote's wallet offers. */
val Quote.allAcceptedOfferPaymentTypes: List<String>
    get() = paymentOptions.orEmpty().filter { it.offer != null }.flatMap { it.paymentMethods }.distinct()

/** The account's wallets that can pay the quote (its wallet options name them). */
val Quote.validWallets: List<Long>
    get() = walletIds.orEmpty()

/** The quote's wallet conditions, by WalletFlagsOrder. */
val Quote.walletFlags: List<Boolean>
    get() = walletConditions.orEmpty()
