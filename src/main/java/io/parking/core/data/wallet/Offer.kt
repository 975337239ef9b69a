package io.parking.core.data.wallet

/** A wallet offer: what buying a new wallet costs and what it holds. */
data class Offer(
    val id: Long,
    val name: String = "",
    val amount: Float = 0f,
    val currency: String = ""
)
