package io.parking.core.data.user

import io.parking.core.data.vehicle.Vehicle

/** The account's gated-parking entry: the token the gates read, and the vehicles they let in. */
data class Gated(val gatedToken: GatedToken? = null, val vehicles: List<Vehicle>? = null)

data class GatedToken(val userToken: String? = null)

/** The gate pass saved to Google Wallet: where the pass is saved from. */
data class GatedPass(val saveUrl: String? = null)
