/*
 * Retrofit API of the PCI service. Its suspend functions return the raw Response so that
 * resourceOf can read the status and the error body. The PCI token is passed as a header on each
 * call, and a null argument leaves that header out.
 */
package io.parking.core.data.payments

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The PCI service that turns a card's number into a payment token. */
interface CardPaymentTokenService {
    @POST("pci/payment-token")
    suspend fun getPaymentToken(@Header("PCI-Token") pciToken: String?, @Body paymentData: CardPaymentData): Response<PaymentToken>

    @POST("pci/googlepay-token")
    suspend fun getGooglePayToken(@Header("PCI-Token") pciToken: String?, @Body data: GooglePayData): Response<PaymentToken>

    data class GooglePayData(val googlePayToken: String)

    data class BillingAddress(val address1: String, val city: String, val country: String, val postalCode: String, val state: String)

    data class BillingInfo(val billingAddress: BillingAddress, val firstName: String, val lastName: String)

    /**
     * Expiry month and year go as strings here, unlike CardService.AddCard, which sends them as
     * Int.
     */
    data class CardPaymentData(
        val deviceSessionId: String?,
        val billingInfo: BillingInfo,
        val number: String,
        val cvv: String,
        val expMonth: String,
        val expYear: String
    )

    data class PaymentToken(val token: String)
}
