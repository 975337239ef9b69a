/*
 * Drives the create-session screen once quotes arrive: it logs and tracks the screen, waits for a
 * pay-readiness check on the quote's accepted cards, then either opens a payment-type sheet or
 * falls back to the default session state. showQuotesReceivedState is the entry point and calls
 * showPaymentOptions from the check's completion listener. The sheet shares state with the view
 * model through multiZoneSelected and the loading button, and both are reset when the sheet is
 * dismissed.
 */
package app.parking.ui

import events.EventParams
import android.content.Context
import android.view.ViewGroup
import androidx.transition.Scene
import app.format.PaymentSheetBuilder
import app.format.formatRoundedPrice
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedCards
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.offerAcceptedCards
import io.parking.core.data.quote.offerOptions
import io.parking.core.ui.widgets.LoadingButton
import java.util.Locale
import tracking.ScreenTracker
import ui.parkingsession.showDefaultSessionState
import ui.parkingsession.updateQuoteTotal

object QuoteStateUi {

    @JvmStatic
    fun showPaymentOptions(controller: CreateSessionController, state: ParkingViewModel.ViewState, quote: Quote) {
        // A quote with no accepted-method list shows nothing here, neither the sheet nor the
        // default state.
        val acceptedPaymentMethods = quote.acceptedPaymentMethods ?: return
        // Matching is exact string containment, so the list must hold lowercase names for WALLET
        // or a card type to count.
        val walletAccepted = acceptedPaymentMethods.contains("WALLET".lowercase(Locale.ROOT))
        var cardAccepted = false
        PaymentOption.PaymentOptionCreditCards.entries.map {
            if (!cardAccepted) {
                cardAccepted = acceptedPaymentMethods.contains(it.name.lowercase(Locale.ROOT))
            }
        }
        // The sheet opens only for a wallet-only quote whose accepted methods lack wallet; every
        // other quote goes to the default session state.
        if (quote.isWalletOnly() && !walletAccepted) {
            val activity = controller.activity
            if (activity != null) {
                val zoneName = controller.viewModel.getZoneName(controller.activity as Context)
                // Requires at least one offer option, since first() throws on an empty list.
                val offer = quote.offerOptions.first().offer
                // Falls back to a fixed initial charge when the offer defines none
                val initialCharge = offer?.initialCharge?.value ?: 20.0f
                val price = formatRoundedPrice(initialCharge, quote.currency, controller.activity as Context)
                QuoteDetailsBinder.showQuoteDetails(controller, state)
                val sheet = PaymentSheetBuilder(activity)
                val message = controller.resources?.getString(
                    2131953244,
                    controller.getString(2131951675),
                    price,
                    zoneName
                )
                // Sheet rows are the labels of every payment type accepted across the offers; a
                // click passes the label at the clicked position.
                val paymentTypes = controller.toPaymentOptionLabels(quote.allAcceptedOfferPaymentTypes)
                sheet.title = controller.resources?.getString(2131953243)
                sheet.subtitle = message
                sheet.closeText = controller.resources?.getString(2131953245)
                sheet.headerLayoutRes = 2131558731
                sheet.itemLayoutRes = 2131558684
                sheet.commonItems = paymentTypes
                // Before the choice is reported, the tracker gets the zone, space, vehicle and
                // feature flag from the state captured when the sheet was built.
                sheet.itemClickListener = { _, position ->
                    controller.sessionTracker.zone = state.selectedZone
                    controller.sessionTracker.space = state.selectedSpace
                    controller.sessionTracker.vehicle = state.selectedVehicle
                    controller.sessionTracker.setFeatureEnabled(state.appSettings?.isFeatureEnabled)
                    controller.onPaymentTypeSelected(sheet.commonItems[position], quote.isWalletOnly())
                }
                // Set before the sheet shows and cleared only by its dismiss listener, together
                // with the loading button reset.
                controller.viewModel.multiZoneSelected = true
                sheet.dismissListener = {
                    controller.viewModel.resetLoadingButton()
                    controller.viewModel.multiZoneSelected = false
                }
                sheet.build().show()
            }
        } else {
            controller.showDefaultSessionState(state)
        }
    }

    @JvmStatic
    fun showQuotesReceivedState(controller: CreateSessionController, state: ParkingViewModel.ViewState) {
        controller.analytics.logEvent(
            "create_session_quote_received",
            EventParams.of(
                "quote_available" to (state.quote != null),
                "rate_available" to (state.rate != null)
            )
        )
        controller.screenTracker.trackScreen(ScreenTracker.Screen.CREATE_SESSION_SCREEN)
        val scene = Scene.getCurrentScene(controller.binding.contentLayout)
        state.quote?.apply {
            // Accepted and offer-accepted cards are joined with +. The callback is skipped if exit
            // was requested by the time it runs, and it uses the quote and state captured at this
            // call.
            controller.checkPayReadiness(acceptedCards + offerAcceptedCards).addOnCompleteListener {
                if (!controller.viewModel.isExitRequested()) {
                    showPaymentOptions(controller, state, this@apply)
                }
            }
        }
        val currentQuote = state.quote
        if (!state.hasWallet && currentQuote != null) {
            // The total is left as is while the quote is null. A quote without payment
            // options shows a total of 0.
            val total = currentQuote.paymentOptions?.firstOrNull()?.total ?: 0.0f
            // Example: options with totals [4.5, 6.0] pass 4.5, the first, to updateQuoteTotal,
            // together with the scene read before the check started.
            controller.updateQuoteTotal(total, scene)
        }
        // Touches are not consumed and pass through
        scene?.sceneRoot?.findViewById<ViewGroup>(2131362204)?.setOnTouchListener { _, _ -> false }
        // Both loading buttons are stopped; when no scene is current the lookups yield null and
        // nothing changes.
        scene?.sceneRoot?.findViewById<LoadingButton>(2131362763)?.setLoading(false)
        scene?.sceneRoot?.findViewById<LoadingButton>(2131362616)?.setLoading(false)
    }

}
