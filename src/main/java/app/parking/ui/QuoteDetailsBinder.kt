package app.parking.ui

import androidx.transition.Scene
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import ui.parkingsession.updatePriceLabels

/** Shows the quote's total on the current scene, before the payment choice goes over it. */
object QuoteDetailsBinder {
    @JvmStatic
    fun showQuoteDetails(controller: CreateSessionController, state: ParkingViewModel.ViewState) {
        val quote = state.quote ?: return
        controller.updatePriceLabels(quote.total, Scene.getCurrentScene(controller.binding.contentLayout), false)
    }
}
