/*
 * Builds and enters the max-purchase-rate scene used while creating a parking session.
 * setupRateScreen hides loading and, unless a quote was already shown, inflates the scene layout
 * and enters it with a transition. The scene's enter action fills labels, the space view, the
 * notification icon and the max-duration button from the ViewState captured at that moment. When
 * the transition ends, the number pad fades in and the zone number is set up again. Pressing the
 * max-duration button stores the rate's maximum duration as selectedDuration, refreshes the
 * buttons and dismisses the rate picker notification.
 */
package app.parking.ui

import io.parking.core.R
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import app.format.formatMinutesShort
import app.format.formatRoundedPrice
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel.ViewState
import app.welvorio.showZoneNotifications
import com.google.android.material.button.MaterialButton
import extensions.clicks
import vehicles.formatVehicle
import extensions.goToScene
import extensions.plusAssign
import interpolation.SmoothInterpolator
import io.parking.core.ui.widgets.LoadingButton
import ui.parkingsession.setupClickListeners
import ui.parkingsession.setupZoneNumber

// Rate-screen scene logic for CreateSessionController.

private fun CreateSessionController.clearRatePickerNotification() {
    // Removes the notification posted under the rate-picker tag once a duration has been chosen.
    dismissNotification("BUNDLE_RATE_PICKER_NOTIFICATION_TAG")
}

private fun CreateSessionController.fadeInScene(currentScene: Scene) {
    currentScene.sceneRoot.findViewById<LinearLayout?>(R.id.num_pad_container)?.apply {
        // The fade runs only from full transparency: alphaBy(1F) adds to the current alpha, so
        // starting at 0 it ends at 1 after one second.
        if (alpha == 0f) {
            animate().setDuration(1000).alphaBy(1F).setInterpolator(SmoothInterpolator())
                .start()
        }
    }
}

private fun CreateSessionController.enterMaxPurchaseRateScene(viewState: ViewState) {
    // Requires an attached activity, because the !! throws otherwise.
    val currentScene = Scene.getSceneForLayout(binding.contentLayout, R.layout.scene_max_purchase_rate, activity!!)
    transitionIntoEnterMaxPurchaseRate(currentScene, viewState, R.transition.max_rate_enter)
}

private fun CreateSessionController.bindRateLabels(
    viewState: ViewState,
    enterScene: Scene
) {
    val currentZoneNumberLabel = enterScene.sceneRoot.findViewById<TextView>(R.id.zoneNumberLabel)
    val currentZoneNameLabel = enterScene.sceneRoot.findViewById<TextView>(R.id.zoneNameLabel)

    // When the user picked the zone, the zone labels, space layout and notification icon are
    // hidden, but their texts are still set below.
    if (viewModel.hasUserPickedZone()) {
        currentZoneNumberLabel?.visibility = View.GONE
        currentZoneNameLabel?.visibility = View.GONE
        enterScene.sceneRoot.findViewById<View?>(R.id.spaceLayout)?.visibility = View.GONE
        enterScene.sceneRoot.findViewById<ImageButton?>(R.id.notification_icon)?.visibility =
            View.GONE
    }

    enterScene.sceneRoot.findViewById<TextView?>(R.id.description_label2)
        ?.setText(activity?.getString(R.string.lbl_rate_pick_max_time))
    enterScene.sceneRoot.findViewById<TextView?>(R.id.status_label)
        ?.setText(activity?.getString(R.string.lbl_rate_pick_max_time_alt))
    currentZoneNumberLabel?.text = viewState.selectedZone?.number
    enterScene.sceneRoot.findViewById<TextView?>(R.id.spaceLabel)
        ?.text = viewState.selectedSpace?.number
    enterScene.sceneRoot.findViewById<TextView?>(R.id.vehicleLabel)
        ?.text = viewState.selectedVehicle?.let { formatVehicle(it) }
    currentZoneNameLabel?.text = getZoneTitle(viewState)
}

private fun CreateSessionController.setupMaxDurationPicker(
    viewState: ViewState,
    enterScene: Scene
) {
    enterScene.sceneRoot.findViewById<MaterialButton>(R.id.max_duration_text)?.setOnClickListener {
        viewModel.markCardAdded()
    }
    viewState.rate?.let { rate ->
        val increment = rate.increments?.rates?.find { it.increment == viewState.rate!!.maxDuration }
        // The maxDuration button must exist in this layout, or the !! throws.
        enterScene.sceneRoot.findViewById<LoadingButton>(R.id.maxDuration)!!.also {
            val resources = it.resources
            val timeLabelForAccessibility = (increment?.increment ?: 0L).formatMinutesShort()
            val priceLabel = formatRoundedPrice(
                increment?.fee ?: 0f, rate.currency, activity as Context
            )
            it.setButtonText(resources.getString(R.string.lbl_max_default_duration, timeLabelForAccessibility, priceLabel))
            // The click subscription goes into disposables so it is released with the controller's
            // other subscriptions. If the LoadingButton exposes no inner button, no subscription
            // is made.
            disposables += it.button?.let { button -> button.clicks() }?.subscribe {
                selectedDuration = viewState.rate!!.maxDuration
                setUpButtons()
                clearRatePickerNotification()
            }
        }
    }
}

private fun CreateSessionController.updateNotificationIcon(
    viewState: ViewState,
    enterScene: Scene
) {
    // The icon's visibility depends only on a non-empty space policy. Its warning image, its tint
    // and the zone alert depend only on the space having notifications, so the two checks are
    // independent.
    val hasSpaceNotifications =
        viewState.selectedSpace?.spacePolicy.isNullOrEmpty().not()
    val notifications =
        viewState.selectedSpace?.notifications
    val imageNotificationIcon =
        enterScene.sceneRoot.findViewById<ImageButton?>(R.id.imageNotificationIcon)

    if (!notifications.isNullOrEmpty()) {
        viewState.selectedZone?.let {
            showZoneNotifications(
                zone = it,
                locationPhrase = viewModel.getZoneName(activity as Context),
                notifications = notifications,
                style = CreateSessionController.AlertStyle.WARNING
            )
        }
        imageNotificationIcon?.setImageResource(R.drawable.ic_warning)
        imageNotificationIcon?.setColorFilter(
            ContextCompat.getColor(activity as Context, R.color.colorPrimary)
        )
    }
    // INVISIBLE rather than GONE keeps the icon's room in the layout.
    imageNotificationIcon?.visibility =
        if (hasSpaceNotifications) View.VISIBLE else View.INVISIBLE
}

fun CreateSessionController.setupRateScreen(state: ViewState) {
    showLoading(false)
    // Once a quote has been shown the rate scene is not entered again, though loading is still
    // hidden.
    if (state.showedQuote) return
    enterMaxPurchaseRateScene(state)
}

private fun CreateSessionController.transitionIntoEnterMaxPurchaseRate(
    enterScene: Scene,
    viewState: ViewState,
    maxPurchaseRateScene: Int
) {
    // The enter action runs after the scene layout is inflated into the root, so every view looked
    // up inside it exists at that point.
    enterScene.setEnterAction {
        populateMaxPurchaseRateScene(viewState, enterScene)
    }

    goToScene(enterScene, activity, maxPurchaseRateScene, object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            fadeInScene(enterScene)
            // The zone number is set up both in the enter action and again here after the
            // transition, and both calls need a selected zone.
            setupZoneNumber(this@transitionIntoEnterMaxPurchaseRate, viewState.selectedZone!!, enterScene)
        }
    })
}

private fun CreateSessionController.populateMaxPurchaseRateScene(
    viewState: ViewState,
    enterScene: Scene
) {
    setupZoneNumber(this, viewState.selectedZone!!, enterScene)
    bindRateLabels(viewState, enterScene)
    setupClickListeners(this, enterScene)
    updateNotificationIcon(viewState, enterScene)
    bindSpaceView(viewState, enterScene)
    setupMaxDurationPicker(viewState, enterScene)
}
