package io.parking.core.data.auth

/**
 * The account's key for the PCI token service: [accountKey] names the device session a card is
 * entered on, [token] authorises the card-tokenising call.
 */
data class PCIToken(val accountKey: String, val token: String)
