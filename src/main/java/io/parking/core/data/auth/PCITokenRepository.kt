package io.parking.core.data.auth

import javax.inject.Inject
import javax.inject.Singleton

/** Holds the PCI token last fetched, which the card-tokenising call sends along. */
@Singleton
class PCITokenRepository @Inject constructor() {
    private var token: PCIToken? = null

    fun save(token: PCIToken) {
        this.token = token
    }

    fun getToken(): PCIToken? = token
}
