/*
 * Wires the create-session scene for a CreateSessionController. The zone, space and vehicle labels
 * get click listeners, and each listener first asks for confirmation through one shared dialog,
 * then logs an event and calls a view-model reset method. The price labels and the action button
 * are filled from the view model's current rate. The action button leads to
 * navigateToConfirmPaymentScreen. That function creates the child router if needed, resets the
 * vehicle, then posts the confirm-payment open on the main looper. openConfirmPaymentScreen relies
 * on that child router already being set.
 */
package ui.parkingsession

import app.welvorio.openSessionZone
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import app.parking.viewmodel.ParkingViewModel.Screen.CHECK_SPACE_AVAILABILITY
import app.parking.viewmodel.ParkingViewModel.Screen.ENTER_SPACE
import app.parking.viewmodel.ParkingViewModel.Screen.ENTER_VEHICLE
import app.parking.viewmodel.ParkingViewModel.Screen.FETCH_SPACES
import app.parking.viewmodel.ParkingViewModel.Screen.FETCH_VEHICLES
import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import androidx.transition.Scene
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.parking.core.R
import app.format.formatRoundedPrice
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoadingButton

internal fun navigateToConfirmPaymentScreen(
    controller: CreateSessionController,
    viewState: ParkingViewModel.ViewState,
    selectedCard: Card? = null,
) {
    // The quote!! throws NullPointerException when no quote is loaded. It is read here, before the
    // delayed post, so the posted call uses this quote even if the view state changes later.
    val quote = viewState.quote!!

    // The child router is created on the first navigation, inside emptyContainer, and reused after
    // that. openConfirmPaymentScreen dereferences it with !!.
    if (controller.childRouter == null) {
        controller.childRouter = controller.getChildRouter(controller.binding.emptyContainer)
    }

    // The space number wins over the licence plate, for example space "12" with plate "ABC" gives
    // "12". When both are null the result is an empty string.
    val spaceOrLPN = (viewState.selectedSpace?.number ?: viewState.selectedVehicle?.licensePlateNumber).orEmpty()

    // The vehicle reset runs before the open is posted, but the open still gets the view state
    // captured above.
    controller.viewModel.triggerVehicleReset()

    // The delay is 0 ms when rating is enabled and 50 ms otherwise. Even with 0 ms the open runs
    // on the main thread after the current message.
    Handler(Looper.getMainLooper()).postDelayed({
        openConfirmPaymentScreen(controller, quote, viewState, selectedCard, spaceOrLPN)
    }, if (controller.preferences.isRatingEnabled()) 0 else 50)
}

/**
 * When the zone, its settings or the app settings are null, the fallbacks are zone id 0, empty
 * name and number, guest checkout enabled, and not commercial.
 */
private fun openConfirmPaymentScreen(controller: CreateSessionController, quote: Quote, viewState: ParkingViewModel.ViewState, selectedCard: Card?, spaceOrLPN: String) {
    controller.mainNavigationEventHandler.openConfirmPayment(
        router = controller.childRouter!!,
        quoteId = quote.id,
        null,
        zoneId = viewState.selectedZone?.id ?: 0L,
        zoneName = viewState.selectedZone?.name ?: "",
        zoneNumber = viewState.selectedZone?.number ?: "",
        spaceOrLPN = spaceOrLPN,
        selectedCardId = selectedCard?.id,
        enableGuestCheckout = viewState.appSettings?.isGuestCheckoutEnabled ?: true,
        origin = controller.viewModel.getZoneName(controller.activity as Context),
        isCommercial = viewState.selectedZone?.settings?.isCommercial ?: false,
        isWalletOnly = quote.isWalletOnly(),
    )
}

internal fun setupClickListeners(controller: CreateSessionController, scene: Scene) {
    val args = controller.args

    // A positive preloaded vehicle id returns before any listener is attached, so none of the
    // zone, space or vehicle labels react to taps.
    if (args.getLong("BUNDLE_PRELOAD_VEHICLE_ID") > 0) {
        return
    }

    // The zone label can be tapped only while the user has not picked a zone.
    if (!controller.viewModel.hasUserPickedZone()) {
        scene.sceneRoot.findViewById<TextView>(R.id.zone_number)?.setOnClickListener { onChangeZoneClicked(controller, it) }
    }

    // The value!! requires the live data to already hold a view state when the listeners are set
    // up.
    val screen = controller.viewModel.getViewStateLiveData().value!!.screen

    // No change-space listener is set while the screen is fetching, entering or checking a space.
    when (screen) {
        FETCH_SPACES, ENTER_SPACE, CHECK_SPACE_AVAILABILITY -> {} // no-op
        else -> scene.sceneRoot
            .findViewById<TextView>(R.id.change_space)
            ?.setOnClickListener { onChangeSpaceClicked(controller, it) }
    }

    // Likewise, no change-vehicle listener is set on the vehicle fetch and entry screens.
    when (screen) {
        FETCH_VEHICLES, ENTER_VEHICLE -> {} // no-op
        else -> scene.sceneRoot
            .findViewById<TextView>(R.id.change_vehicle)
            ?.setOnClickListener { onChangeVehicleClicked(controller, it) }
    }
}

/**
 * Only a zone change edits args. Space and vehicle changes go through triggerReset and
 * triggerCancel instead of triggerReload.
 */
private fun onChangeZoneClicked(controller: CreateSessionController, view: View) {
    showResetDialog(controller, R.string.create_session_reset_zone_title) {
        controller.analytics.logEvent("create_session_change_zone")
        controller.args.remove("BUNDLE_SELECTED_ZONE")
        controller.viewModel.triggerReload()
    }
}

private fun onChangeSpaceClicked(controller: CreateSessionController, view: View) {
    showResetDialog(controller, R.string.create_session_reset_space_title) {
        controller.analytics.logEvent("create_session_change_space")
        controller.viewModel.triggerReset()
    }
}

private fun onChangeVehicleClicked(controller: CreateSessionController, view: View) {
    showResetDialog(controller, R.string.create_session_reset_vehicle_title) {
        controller.analytics.logEvent("create_session_change_vehicle")
        controller.viewModel.triggerCancel()
    }
}

internal fun setupZoneNumber(controller: CreateSessionController, selectedZone: Zone, scene: Scene) {
    // The layout params are replaced as a whole: wrap content, centred in the parent and placed
    // below R.id.region. Any other params from the layout file are lost.
    scene.sceneRoot.findViewById<TextView>(R.id.zone_number)?.layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
        addRule(RelativeLayout.CENTER_IN_PARENT)
        addRule(RelativeLayout.BELOW, R.id.region)
    }

    // The warning icon is tinted with toolbarTint and shown only while no zone has been picked.
    // Tapping it opens the given zone through openSessionZone.
    if (!controller.viewModel.hasUserPickedZone()) {
        scene.sceneRoot.findViewById<ImageView>(R.id.zone_number_warning)?.apply {
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(controller.toolbarTint))
            visibility = VISIBLE
            setOnClickListener { onZoneNumberClicked(controller, selectedZone, it) }
        }
    }
}

private fun onZoneNumberClicked(controller: CreateSessionController, selectedZone: Zone, view: View) {
    controller.openSessionZone(selectedZone, controller.viewModel.getZoneName(controller.activity as Context))
}

/**
 * onConfirm runs only on the continue button. Cancel, or dismissing the dialog, just closes it.
 */
private fun showResetDialog(controller: CreateSessionController, @StringRes titleResId: Int, onConfirm: () -> Unit) {
    MaterialAlertDialogBuilder(controller.activity as AppCompatActivity).apply {
        setTitle(titleResId)
        setMessage(R.string.create_session_reset_message)
        setPositiveButton(R.string.dialog_btn_continue) { dialog, id -> onConfirm() }
        setNegativeButton(R.string.cancel) { dialog, id -> dialog.cancel() }
    }.create().show()
}

/** A quote's total on the price labels. */
internal fun CreateSessionController.updateQuoteTotal(total: Float, scene: Scene?) = updatePriceLabels(total, scene, false)

/**
 * The price is formatted in the rate's currency and set as the action button's text. isRate picks
 * the label text, the rate label by default and the total label when updateQuoteTotal passes
 * false.
 */
internal fun CreateSessionController.updatePriceLabels(
    price: Float,
    scene: Scene?,
    isRate: Boolean = true,
) {
    val controller = this
    // The rate!! throws when the live data value or its rate is null.
    with(controller.viewModel.getViewStateLiveData().value?.rate!!) {
        val priceText =
                controller.resources?.getString(R.string.text_price_format, formatRoundedPrice(price, currency, controller.activity as Context))

        scene?.sceneRoot?.findViewById<LoadingButton>(R.id.action_button)?.apply {
            buttonText = priceText
            buttonColor = controller.toolbarTint
        }

        scene?.sceneRoot?.findViewById<TextView>(R.id.price)?.setText(
            if (isRate) {
                controller.resources?.getString(R.string.create_session_page_text_rate)
            } else
                controller.resources?.getString(R.string.create_session_page_text_total_label))
    }
}

/**
 * The quote is in: the action button, which shows its total, opens checkout for it.
 */
internal fun CreateSessionController.showDefaultSessionState(state: ParkingViewModel.ViewState) {
    // If contentLayout has no current scene, or the scene has no action button, nothing is shown
    // or wired. The state captured at this call is the one passed on to navigation.
    Scene.getCurrentScene(binding.contentLayout)?.sceneRoot?.findViewById<LoadingButton>(R.id.action_button)?.apply {
        visibility = VISIBLE
        button?.setOnClickListener { navigateToConfirmPaymentScreen(this@showDefaultSessionState, state) }
    }
}
