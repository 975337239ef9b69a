package app.payments

/** The payment provider named in the config: "wallet" pays from a prepaid wallet, anything else by card. */
object PaymentProvider {
    fun usesWallet(provider: String?): Boolean = provider == "wallet"
}
