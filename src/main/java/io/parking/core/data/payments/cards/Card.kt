package io.parking.core.data.payments.cards

import java.util.Calendar

/**
 * A saved card as the server gives it: only its brand (type), last digits (tail), expiry and the
 * holder's billing details; the full number never comes back.
 */
data class Card(
    val id: Long,
    val type: String? = null,
    val name: String? = null,
    val bin: String? = null,
    val tail: String = "",
    val month: Int = 1,
    val year: Int = 2000,
    val isDefault: Boolean = false,
    val postalCode: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val address: String? = null,
    val address2: String? = null,
    val city: String? = null,
    val state: String? = null
)

/** A commercial card pays only with its billing address (street, city, postal code) filled in. */
fun Card.isMissingBillingInfo(): Boolean = address.isNullOrBlank() || city.isNullOrBlank() || postalCode.isNullOrBlank()

/** A card is usable to the end of its expiry month. */
fun Card.isExpired(): Boolean {
    val now = Calendar.getInstance()
    val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    return year * 12 + month < thisMonth
}

/** The card's last month is this month or the next (an expired card also counts: callers check isExpired apart). */
fun Card.expiresSoon(): Boolean {
    val now = Calendar.getInstance()
    val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    return year * 12 + month <= thisMonth + 1
}
