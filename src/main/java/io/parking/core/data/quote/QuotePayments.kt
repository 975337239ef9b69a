package io.parking.core.data.quote

/** The ways to pay that checkout offers for the quote: its payment methods. */
val Quote.acceptedPaymentTypes: List<String>
    get() = acceptedPaymentMethods.orEmpty()

/** The card brands the quote can be paid with (its accepted cards). */
val Quote.supportedAcceptedCards: List<String>
    get() = acceptedCards

/** The account's wallets that can pay the quote (its wallet options name them). */
val Quote.validWallets: List<Long>
    get() = walletIds.orEmpty()

/** The quote's wallet conditions, by WalletFlagsOrder. */
val Quote.walletFlags: List<Boolean>
    get() = walletConditions.orEmpty()
