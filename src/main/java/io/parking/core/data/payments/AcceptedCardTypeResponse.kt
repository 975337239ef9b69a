package io.parking.core.data.payments

/** The card brands the operator takes, comma-separated ("visa,mastercard"). */
data class AcceptedCardTypeResponse(val acceptedCardTypes: String)
