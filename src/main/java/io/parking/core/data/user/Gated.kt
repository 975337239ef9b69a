package io.parking.core.data.user

/** The account's gated-parking entry: the token the gates read. */
data class Gated(val gatedToken: String? = null)
