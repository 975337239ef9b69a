package io.parking.core.data.quote

/** The meaning of each index in a quote's wallet flags (a list of booleans, one a wallet condition). */
enum class WalletFlagsOrder { RECHARGE_REQUIRED, AUTO_RECHARGE_ENABLED, HAS_FUNDING_SOURCE }
