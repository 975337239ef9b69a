package io.parking.core.data.payments

import io.parking.core.data.Resource
import io.parking.core.data.auth.PCITokenRepository
import javax.inject.Inject
import javax.inject.Singleton

/** Tokenises a card with the PCI service, under the PCI token saved before. */
@Singleton
class PCIPaymentRepository @Inject constructor(
    private val service: CardPaymentTokenService,
    private val pciTokenRepository: PCITokenRepository
) {
    suspend fun getPCIPaymentTokenAsync(paymentData: CardPaymentTokenService.CardPaymentData): Resource<CardPaymentTokenService.PaymentToken> =
        resourceOf { service.getPaymentToken(pciTokenRepository.getToken()?.token, paymentData) }

    /** The payment token for a Google Pay token. */
    suspend fun getPCITokenAsync(gPayToken: String): Resource<CardPaymentTokenService.PaymentToken> =
        resourceOf { service.getGooglePayToken(pciTokenRepository.getToken()?.token, CardPaymentTokenService.GooglePayData(gPayToken)) }
}
