/*
 * Builds and binds the enter-rate scene of the create-session flow, as extension functions on
 * CreateSessionController. bindRateState is the public entry point. It picks a layout and a
 * transition, then either builds a slider RatePicker whose onReady callback starts the transition,
 * or transitions at once. The scene's enter action binds the session details and space
 * notifications. It then sets up either the V3 fragment picker or the shortcut and slider pickers,
 * and wires the continue actions. Every picker selection goes through getFeeForIncrement,
 * refreshIncrementLabels and updatePriceLabels, and the chosen increment is stored on the view
 * model so a rebuilt scene can restore it.
 */
package app.parking.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import interpolation.SmoothInterpolator as FadeInInterpolator
import extensions.clicks
import extensions.transitionTo as goWithTransition
import extensions.plusAssign
import app.format.announceWithDebounce
import app.format.fetchTimeWithDuration
import app.format.formatDuration
import app.format.formatPrice
import app.format.setAccessibilityRole
import app.notification.ShowLoadingState
import events.EventParams
import ui.parkingsession.setupClickListeners
import ui.parkingsession.setupZoneNumber
import ui.parkingsession.updatePriceLabels
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import app.picker.ItemPicker
import tracking.ScreenTracker
import vehicles.formatVehicle
import app.welvorio.showZoneNotifications
import logging.Logger as NotificationHelper
import io.parking.core.R
import io.parking.core.data.rate.Rate
import io.parking.core.ui.widgets.LoadingButton
import app.ratepicker.Increment
import app.ratepicker.LogLevel
import app.ratepicker.PickerItem
import app.ratepicker.RatePicker
import app.ratepicker.RateState
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ui.session.ratepicker.RatePickerV3Fragment
import ui.session.ratepicker.toPickerRate
import ui.session.ratepicker.toShortcutState

/**
 * A single tag, so showRatePickerNotification and dismissRatePickerNotification always address the
 * same hint notification, whichever layout it uses.
 */
private const val BUNDLE_RATE_PICKER_NOTIFICATION_TAG = "BUNDLE_RATE_PICKER_NOTIFICATION_TAG"

/**
 * Shows the max-duration button, labelled with the duration and fee of the increment whose length
 * equals rate.maxDuration. Tapping it sets selectedDuration to that maximum, records the
 * MAX_DURATION analytics mode and dismisses the hint. setupContinueActions calls this only when
 * the max-duration preference is on.
 */
private fun CreateSessionController.setupMaxDurationButton(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  // Without a rate, the button is left exactly as the layout declares it.
  val rate = state.rate ?: return
  // The match is exact equality, so if no increment equals maxDuration the label shows a zero
  // duration and a zero fee, while the click still selects rate.maxDuration.
  val selectedIncrement = rate.increments?.rates?.firstOrNull {
    it.increment == rate.maxDuration
  }
  // The !! makes a layout without maxDurationButton throw here.
  scene.sceneRoot.findViewById<LoadingButton>(R.id.maxDurationButton)!!
      .apply {
        visibility = View.VISIBLE
        val maxDuration = formatDuration(selectedIncrement?.increment ?: 0L)
        val parkingFee =
          formatPrice(selectedIncrement?.fee ?: 0f, rate.currency, activity as Context)
        setButtonText(resources.getString(R.string.set_duration_to_max, maxDuration, parkingFee))
        // The subscription is added to disposables together with the controller's other click
        // subscriptions.
        disposables += button?.clicks()?.subscribe {
          selectedDuration = rate.maxDuration
          setAnalytics(CreateSessionController.DurationMode.MAX_DURATION)
          dismissRatePickerNotification()
        }
      }
}

/**
 * Shows the zone notifications attached to the selected space and sets the visibility and tint of
 * the space info button.
 */
private fun CreateSessionController.updateSpaceNotifications(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  // True when there is no selected space or its policy is null or empty; in that case the info
  // button ends up INVISIBLE, otherwise VISIBLE.
  val remainingDigits = state.selectedSpace?.spacePolicy.isNullOrEmpty()
  val limitlessSpaces = state.selectedSpace?.notifications
  val SpaceNotificationViewBinding = scene.sceneRoot.findViewById<ImageButton>(
      R.id.space_limit_info_button
  )
  // Only a non-empty notification list shows the warnings and tints the icon yellow; a null or
  // empty list skips both.
  if (limitlessSpaces?.isNotEmpty() == true) {
    // With no selected zone, the warnings are skipped but the icon is still set and tinted.
    state.selectedZone?.let { zone ->
      showZoneNotifications(
          zone,
          viewModel.getZoneName(activity as Context),
          limitlessSpaces,
          CreateSessionController.AlertStyle.WARNING
      )
    }
    SpaceNotificationViewBinding?.setImageResource(R.drawable.ic_info)
    SpaceNotificationViewBinding?.setColorFilter(ContextCompat.getColor(activity as Context, R.color.yellow))
  }
  // Visibility depends only on the space policy, not on whether any notifications were shown.
  SpaceNotificationViewBinding?.visibility =
    if (remainingDigits) View.INVISIBLE else View.VISIBLE
}

/**
 * Shows the hint notification when the view model's consumeRatePickerHint accepts the current user
 * for the active picker variant, and wires the continue button to advance and dismiss the hint.
 */
private fun CreateSessionController.setupRatePickerHint(
  scene: Scene,
  state: ParkingViewModel.ViewState,
) {
  // The observer is tied to this controller as lifecycle owner; a null user id never shows the
  // hint.
  viewModel.getUserIdLiveData().observe(this, { userId ->
    if (userId != null && viewModel.consumeRatePickerHint(
            userId,
            preferences.isAppUsingV3RatePicker
        )
    ) {
      showRatePickerNotification()
    }
  })
  // If the continue button or its inner button is missing, the safe-call chain yields null and no
  // click subscription is created.
  disposables += scene.sceneRoot.findViewById<LoadingButton>(R.id.continue_button)
      ?.button
      ?.clicks()
      ?.subscribe {
        proceedToNextState()
        dismissRatePickerNotification()
      }
}

/**
 * Puts the slider picker into its container, replaces its listener, and then lets
 * setupRatePickerVariant choose the starting selection.
 */
private fun CreateSessionController.attachRatePicker(
  picker: RatePicker?,
  scene: Scene,
) {
  if (picker != null) {
    scene.sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)?.addView(picker)
    // Clears the onReady listener set in createSliderPicker so it cannot start the transition
    // again. addRatePickerSliderListener then installs the selection listener, but only when
    // resources are available.
    picker.setListener(null)
    addRatePickerSliderListener(picker, scene)
  }
  // Runs even with a null picker, which is the case for shortcut-only rates; there it seeds the
  // duration from the first shortcut.
  setupRatePickerVariant(scene)
}

/**
 * Builds RatePickerV3Fragment from the rate's increments and places it in pickerFragmentContainer.
 * It then mirrors each duration the fragment emits into the labels, and re-applies an increment
 * that was already stored on the view model.
 */
private fun CreateSessionController.setupRatePickerV3(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  val rate = state.rate
  // A rate without increments leaves the container empty and no observer is registered.
  if (rate?.increments == null) {
    return
  }
  // Keeps the increment order; increments of 15, 30 and 60 become [15, 30, 60].
  val rates = rate.increments.rates.map { it.increment }.toLongArray()
  // Shortcuts whose source is listed in the app settings' hidden sources are dropped; when there
  // are no settings, none are hidden.
  val debugRates = state.appSettings?.hiddenShortcutSources ?: emptyList()
  val shortcuts = rate.shortcuts?.filter { !debugRates.contains(it.source) }

  val ratePickerV3Fragment = RatePickerV3Fragment.newInstance(
      rate.createdAt,
      rate.timezone.orEmpty(),
      rates,
      shortcuts?.let { ArrayList(it) },
      state.selectedZone!!.settings.isCommercial,
      true
  )
  // Only an AppCompatActivity host supplies supportFragmentManager; any other host leaves the
  // container without a fragment.
  val fragmentManager =
    activity.let { if (it is AppCompatActivity) it.supportFragmentManager else null }
  fragmentManager?.let {
    scene.sceneRoot.findViewById<ViewGroup>(R.id.pickerFragmentContainer)
        ?.apply {
          // Committing after the state has been saved would throw, so the fragment is not added in
          // that case.
          if (!fragmentManager.isStateSaved) {
            fragmentManager.beginTransaction()
                .replace(id, ratePickerV3Fragment, "RATE_PICKER_V3_FRAGMENT")
                .commit()
          }
        }
  }
  // Each emitted duration dismisses the hint first; durations that match no increment exactly
  // change nothing else.
  ratePickerV3Fragment.duration2.observe(this, { duration ->
    if (duration != null) {
      dismissRatePickerNotification()
      val selectedIncrement = rate.increments.rates.firstOrNull { it.increment == duration }
      if (selectedIncrement != null) {
        // In V3 mode getFeeForIncrement searches the same increment list. The boolean tells
        // updatePriceLabels whether the amount came from that lookup rather than from the
        // increment's own fee.
        getFeeForIncrement(selectedIncrement.increment)
            .let { amount ->
              viewModel.selectedRateIncrement = selectedIncrement
              refreshIncrementLabels(selectedIncrement.increment, scene)
              updatePriceLabels(
                  amount ?: selectedIncrement.fee,
                  scene,
                  amount != null
              )
            }
      }
    }
  })
  // Restores an earlier choice, for example when the scene is entered again with
  // selectedRateIncrement already set.
  val rate2 = viewModel.selectedRateIncrement
  if (rate2 != null) {
    val amount = getFeeForIncrement(rate2.increment)
    // Posted 100 ms later on the main thread, because commit() above is asynchronous and the
    // fragment may not be attached yet.
    Handler(Looper.getMainLooper()).postDelayed({
      ratePickerV3Fragment.setDuration(rate2.increment)
      refreshIncrementLabels(rate2.increment, scene)
      updatePriceLabels(
          amount ?: rate2.fee,
          scene,
          amount != null
      )
    }, 100)
  }
}

/**
 * Creates the slider picker for the classic variant and hands it the parsed rate; the scene
 * transition is started from the picker's onReady callback.
 */
private fun CreateSessionController.createSliderPicker(
  scene: Scene,
  state: ParkingViewModel.ViewState,
  transitionRes: Int,
) {
  activity?.let { context ->
    val picker = RatePicker(context)
    picker.setLogLevel(LogLevel.VERBOSE)
    // The scene transition only starts once the picker reports it is ready
    picker.setListener(object : RatePicker.Listener {
      // Every callback except onReady does nothing while the picker is being prepared.
      override fun onShortcutReached(shortcut: PickerItem.Shortcut) = Unit

      override fun onSelectionChange(increment: Increment) = Unit

      override fun onMinReached(increment: Increment) = Unit

      override fun onMaxReached(increment: Increment) = Unit

      override fun onSettled() = Unit

      override fun onReady() = transitionIntoEnterRate(scene, state, picker, transitionRes)
    })
    try {
      // A null rate (through !!) or a parse failure in toPickerRate both land in the catch block,
      // which logs the zone and shows the unrecoverable-error message.
      val rateState = state.rate!!.toPickerRate()
      // Passing the stored slider increment lets the picker start at the previous choice; it is
      // null on the first visit.
      val rateIncrement = viewModel.selectedSliderIncrement
      picker.setRateState(RateState(rateState, rateIncrement))
    } catch (e: Exception) {
      // The zone number logged here comes from the live view state, not from the state argument,
      // and its !! requires that value to be set.
      NotificationHelper.logError(
          e,
          RatePicker::class.java.simpleName,
          "Unable to parse rate for zone %s",
          viewModel.viewStateLiveData.value!!.selectedZone?.number
      )
      showMessage(R.string.unrecoverable_error)
    }
  }
}

/**
 * Configures the shortcut picker and the visibility of the slider container for the classic
 * variant, or logs and reports an invalid rate.
 */
private fun CreateSessionController.updateShortcutPicker(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  val rate = state.rate
  // A missing rate, or one without valid rates, skips to the error path below.
  if (rate != null && rate.hasValidRates) {
    val shortcutPicker = scene.sceneRoot.findViewById<ShortcutPicker>(R.id.shortcutPicker)
    // A rate that is neither shortcuts-only nor has shortcuts hides the shortcut row and shows
    // only the slider.
    if (!rate.isShortcutsOnly && !rate.hasShortcuts) {
      shortcutPicker?.visibility = View.GONE
    } else {
      // Null shortcuts are treated as an empty list before the hidden sources are filtered out.
      var shortcuts = state.rate!!.shortcuts
      if (shortcuts == null) {
        shortcuts = emptyList()
      }
      val debugRates = state.appSettings?.hiddenShortcutSources ?: emptyList()
      shortcutPicker?.setShortcuts(
          shortcuts.filter { !debugRates.contains(it.source) },
          state.selectedZone!!.settings.isCommercial
      )
      shortcutPicker?.visibility = View.VISIBLE
      // Hidden here and shown again just below unless the rate is shortcuts-only, so only
      // shortcut-only rates keep the slider container hidden.
      scene.sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)
          ?.visibility = View.GONE
    }
    if (!rate.isShortcutsOnly) {
      scene.sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)
          ?.visibility = View.VISIBLE
    } else {
      // For shortcut-only rates the first shortcut is preselected. Its fee is shown even when its
      // duration is null, in which case the duration labels stay unchanged.
      rate.shortcuts?.firstOrNull()?.let {
        val duration = it.duration

        if (duration != null) {
          shortcutPicker?.setDuration(duration.toLong())
          refreshIncrementLabels(duration.toLong(), scene)
        }
        updatePriceLabels(it.parkingFee, scene)
      }
    }
    // Returns so a valid rate never reaches the logging and error message.
    return
  }
  val zone = viewModel.viewStateLiveData.value!!.selectedZone
  NotificationHelper.logException(
      Throwable("Rate for zone: ${zone?.number} is not valid")
  )
  showMessage(R.string.unrecoverable_error)
}

/**
 * Public entry point: hides the loading indicator, switches to the enter-rate scene and subscribes
 * the continue button to advance and dismiss the hint.
 */
fun CreateSessionController.bindRateState(state: ParkingViewModel.ViewState) {
  showLoading(false)

  // The current scene is read before showEnterRateScene runs, so clearLoadingState and the
  // subscription act on the scene that was current before the switch; this may be null.
  Scene.getCurrentScene(binding.contentLayout).let { bindRateState ->
    showEnterRateScene(state)
    clearLoadingState(bindRateState)
    disposables += bindRateState?.sceneRoot?.findViewById<LoadingButton>(R.id.continue_button)
        ?.button?.clicks()?.subscribe {
          proceedToNextState()
          dismissRatePickerNotification()
        }
  }
}

/**
 * Chooses the notification layout by picker variant; both layouts share one tag, so one dismiss
 * call removes either.
 */
private fun CreateSessionController.showRatePickerNotification() {
  showNotification(
      if (preferences.isAppUsingV3RatePicker) {
        ShowLoadingState(
            style = R.layout.notification_rate_picker_v2,
            tag = BUNDLE_RATE_PICKER_NOTIFICATION_TAG
        )
      } else {
        ShowLoadingState(
            style = R.layout.notification_rate_picker,
            tag = BUNDLE_RATE_PICKER_NOTIFICATION_TAG
        )
      }
  )
}

/**
 * Registers the enter action that binds the new scene, then runs the transition. The picker is
 * null for V3 and for shortcut-only rates.
 */
private fun CreateSessionController.transitionIntoEnterRate(
  scene: Scene,
  state: ParkingViewModel.ViewState,
  picker: RatePicker?,
  transitionRes: Int,
) {
  // Order matters: updateShortcutPicker sets the container visibility before attachRatePicker
  // fills it and picks the initial selection, and the continue actions are wired last.
  scene.setEnterAction {
    setupZoneNumber(this, state.selectedZone!!, scene)
    bindSessionDetails(state, scene)
    setupClickListeners(this, scene)
    updateSpaceNotifications(state, scene)
    bindSpaceView(state, scene)
    if (preferences.isAppUsingV3RatePicker) {
      setupRatePickerV3(state, scene)
    } else {
      updateShortcutPicker(state, scene)
      attachRatePicker(picker, scene)
      // The classic path requires a non-null rate.
      addRatePickerShortcutListener(state, state.rate!!, scene)
    }
    setupContinueActions(state, scene)
  }
  // Captured before the transition starts, so the intro animation plays only when no slider
  // increment was stored at entry.
  val noSelectedIncrement = viewModel.selectedSliderIncrement == null
  scene.goWithTransition(activity, transitionRes, object : TransitionListenerAdapter() {
    override fun onTransitionEnd(transition: Transition) {
      super.onTransitionEnd(transition)
      // Nothing plays when the picker is null or an increment was already stored.
      if (noSelectedIncrement) {
        picker?.playIntroAnimation()
      }
      fadeInViews(scene)
      // The zone number is bound again once the transition has finished.
      setupZoneNumber(this@transitionIntoEnterRate, state.selectedZone!!, scene)
    }
  })
}

/**
 * Records the duration as selectedDuration and fills the duration and end-time labels from the
 * current rate.
 */
private fun CreateSessionController.refreshIncrementLabels(
  duration: Long,
  scene: Scene
) {
  // Set before the early returns, so the selection is kept even when there is no rate or the
  // activity is gone.
  selectedDuration = duration

  val rate = viewModel.viewStateLiveData.value?.rate ?: return
  val context = activity ?: return
  // Returns a pair: first the duration text, second the end-time text, worked out from the rate's
  // creation time and timezone.
  val durationTime = fetchTimeWithDuration(context, duration, rate.createdAt, rate.timezone)

  // With max duration enabled, both labels are hidden and the computed pair is not used.
  if (preferences.isMaxDurationEnabled) {
    scene.sceneRoot.findViewById<TextView>(
        R.id.rate_picker_duration_text
    )?.visibility = View.GONE
    scene.sceneRoot.findViewById<TextView>(
        R.id.end_time_text
    )?.visibility = View.GONE
  } else {
    scene.sceneRoot.findViewById<TextView>(
        R.id.rate_picker_duration_text
    )?.text = durationTime.first
    scene.sceneRoot.findViewById<TextView>(
        R.id.end_time_text
    )?.text = durationTime.second
  }
}

/**
 * Connects the slider to the labels, the shortcut picker, key input and accessibility, and
 * restores any stored increment.
 */
private fun CreateSessionController.addRatePickerSliderListener(
  picker: RatePicker,
  scene: Scene
) {
  val shortcutPicker = scene.sceneRoot.findViewById<ShortcutPicker>(R.id.shortcutPicker)
  val ratePicker = scene.sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)!!
  ratePicker.isFocusable = true
  // The focusable container forwards key events to the picker. The picker itself is hidden from
  // accessibility and the container takes the slider role, so it is the single focus and
  // announcement target.
  ratePicker.setOnKeyListener { _, keyCode, event -> picker.onKeyUp(keyCode, event) }
  picker.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  ratePicker.setAccessibilityRole("slider")

  // After 500 ms the stored increment's labels and fee are reapplied. The slider is moved only if
  // that increment is found in picker.increments; an index of -1 is skipped.
  viewModel.selectedSliderIncrement?.let { increment ->
    Handler(Looper.getMainLooper()).postDelayed({
      val amount = getFeeForIncrement(increment.minutes)
      refreshIncrementLabels(increment.minutes, scene)
      updatePriceLabels(amount ?: increment.fee, scene, amount != null)
      picker.increments.indexOf(increment).takeIf { it >= 0 }?.let { picker.selectIndex(it) }
      shortcutPicker?.resetSelection()
      // When the increment matches no shortcut, setting the duration to 0 leaves no shortcut pill
      // matching it.
      if (increment.shortcuts.isEmpty()) {
        shortcutPicker?.setDuration(0L)
      }
    }, 500L)
  }

  // The listener is installed only when resources are available; otherwise the picker keeps the
  // null listener set in attachRatePicker.
  if (activity?.resources != null) {
    picker.setListener(object : RatePicker.Listener {
      override fun onMinReached(increment: Increment) {
        println("We hit our min: $increment")
      }

      override fun onSettled() {
        dismissRatePickerNotification()
      }

      // Shows the limit message, then falls back to the last selectable increment. With A and B
      // selectable and C not, reaching C selects B. If the reported increment is already the last
      // selectable one, nothing is reselected.
      override fun onMaxReached(increment: Increment) {
        val context = activity ?: return
        showNotification(ShowLoadingState.fromMessage(context.getString(R.string.rate_picker_limit_reached)))
        // Fall back to the last increment that can still be selected
        val lastSelectable = picker.increments.lastOrNull { it.isSelectable }
        if (lastSelectable != null && lastSelectable != increment) {
          onSelectionChange(lastSelectable)
          val index = picker.increments.indexOf(lastSelectable)
          if (index >= 0) {
            picker.selectIndex(index)
          }
        }
      }

      override fun onSelectionChange(increment: Increment) {
        // Increments with a step of 0 are ignored entirely, including for analytics.
        if (activity != null && increment.step != 0L) {
          viewModel.selectedSliderIncrement = increment
          val amount = getFeeForIncrement(increment.minutes)
          refreshIncrementLabels(increment.minutes, scene)
          updatePriceLabels(amount ?: increment.fee, scene, amount != null)
          shortcutPicker?.resetSelection()
          // The announcement reads the label text after refreshIncrementLabels has updated it, so
          // it speaks the new duration and end time.
          GlobalScope.launch {
            ratePicker.announceWithDebounce {
              val durationText =
                scene.sceneRoot.findViewById<TextView>(R.id.rate_picker_duration_text)?.text
              val endTimeText = scene.sceneRoot.findViewById<TextView>(R.id.end_time_text)?.text
              "$durationText $endTimeText"
            }
          }
          if (increment.shortcuts.isEmpty()) {
            shortcutPicker?.setDuration(0L)
          }
          analytics.logEvent("create_session_picker_change")
        }
      }

      // When the slider passes a shortcut, the matching pill is highlighted through its minutes.
      override fun onShortcutReached(shortcut: PickerItem.Shortcut) {
        shortcutPicker?.setDuration(shortcut.minutes)
      }

      override fun onReady() = Unit
    })
  }
}

/**
 * Handles shortcut pill taps in the classic variant: logs analytics, updates the labels and fee,
 * and moves the slider to match.
 */
private fun CreateSessionController.addRatePickerShortcutListener(
  state: ParkingViewModel.ViewState,
  rate: Rate,
  scene: Scene
) {
  // Without a shortcut picker in the layout, no listener is set.
  val shortcutPicker = scene.sceneRoot.findViewById<ShortcutPicker>(R.id.shortcutPicker) ?: return
  shortcutPicker.setListener(object : ItemPicker.PickerItemCallback<Rate.Shortcut> {
    override fun onSelectionCleared() = Unit

    override fun onItemSelected(item: Rate.Shortcut) {
      dismissRatePickerNotification()
      val zoneNumber = state.selectedZone?.number
      analytics.logEvent(
          "create_session_shortcut_pill",
          EventParams.of(
              "zone_number" to zoneNumber,
              "shortcut_description" to item.description,
              "shortcut_label" to item.label,
              "shortcut_name" to item.name,
              "shortcut_duration" to item.duration
          )
      )

      // A shortcut with a null duration is still logged, but the labels and price stay unchanged.
      val shortcutDuration = item.duration
      if (shortcutDuration != null) {
        shortcutPicker.setDuration(shortcutDuration.toLong())
        val amount = getFeeForIncrement(shortcutDuration.toLong())
        refreshIncrementLabels(shortcutDuration.toLong(), scene)
        updatePriceLabels(amount ?: item.parkingFee, scene, amount != null)
      }
      // The slider is found as the first child of its container; shortcut-only rates have no
      // slider to sync.
      if (!rate.isShortcutsOnly) {
        val pickerContainer = scene.sceneRoot.findViewById<FrameLayout>(
            R.id.ratePickerContainer
        )
        val ratePickerView = pickerContainer?.children?.firstOrNull() as? RatePicker

        ratePickerView?.selectShortcut(item.toShortcutState())
      }
    }
  })
}

private fun CreateSessionController.dismissRatePickerNotification() {
  dismissNotification(BUNDLE_RATE_PICKER_NOTIFICATION_TAG)
}

/**
 * Fades each listed view from alpha 0 to 1 over 1000 ms; a view whose alpha is not exactly 0 is
 * left as it is. In the V3 variant it also fades the duration and location cards.
 */
private fun CreateSessionController.fadeInViews(scene: Scene) {
  val sceneRoot = scene.sceneRoot
  sceneRoot.findViewById<TextView>(R.id.rate_picker_duration_text)?.let {
    if (it.alpha == 0f) {
      it.animate()
          .setDuration(1000L)
          .alphaBy(1f)
          .setInterpolator(FadeInInterpolator())
          .start()
    }
  }

  sceneRoot.findViewById<TextView>(R.id.end_time_text)?.let {
    if (it.alpha == 0f) {
      it.animate()
          .setDuration(1000L)
          .alphaBy(1f)
          .setInterpolator(FadeInInterpolator())
          .start()
    }
  }

  sceneRoot.findViewById<LoadingButton>(R.id.continue_button)?.let {
    if (it.alpha == 0f) {
      it.animate()
          .setDuration(1000L)
          .alphaBy(1f)
          .setInterpolator(FadeInInterpolator())
          .start()
    }
  }

  sceneRoot.findViewById<LoadingButton>(R.id.maxDurationButton)?.let {
    if (it.alpha == 0f) {
      it.animate()
          .setDuration(1000L)
          .alphaBy(1f)
          .setInterpolator(FadeInInterpolator())
          .start()
    }
  }

  sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)?.let {
    if (it.alpha == 0f) {
      it.animate()
          .setDuration(1000L)
          .alphaBy(1f)
          .setInterpolator(FadeInInterpolator())
          .start()
    }
  }
  // The classic variant has no cards, so it stops here.
  if (!preferences.isAppUsingV3RatePicker) return
  // The cards are only laid out after the fragment is attached, so wait for the next layout pass
  sceneRoot.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      sceneRoot.findViewById<CardView>(R.id.durationCard)?.takeIf { it.alpha == 0f }
        ?.apply {
          animate()
            .setDuration(1000L)
            .alphaBy(1f)
            .setInterpolator(FadeInInterpolator())
            .start()
        }
      sceneRoot.findViewById<CardView>(R.id.locationCard)?.takeIf { it.alpha == 0f }
        ?.apply {
          animate()
            .setDuration(1000L)
            .alphaBy(1f)
            .setInterpolator(FadeInInterpolator())
            .start()
        }
      // Removed after the first layout pass, so the cards fade in only once.
      sceneRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
  })
}

/**
 * Looks up the fee for an exact duration. V3 searches rate.increments.rates and the classic
 * variant searches rate.feeIncrements. It returns null when there is no state or no match; for
 * example, 45 with entries 30 and 60 gives null, and callers then fall back to the picker's own
 * fee.
 */
private fun CreateSessionController.getFeeForIncrement(duration: Long): Float? {
  if (preferences.isAppUsingV3RatePicker) {
    return viewModel.getViewStateLiveData().value?.rate?.increments?.rates?.firstOrNull { it.increment == duration }
      ?.fee
  } else {
    return viewModel.getViewStateLiveData().value?.rate?.feeIncrements?.firstOrNull { it.increment == duration }
      ?.fee
  }
}

/**
 * Picks the initial selection once the picker has been attached, using the rate from the live view
 * state.
 */
private fun CreateSessionController.setupRatePickerVariant(scene: Scene) {
  val rate = viewModel.getViewStateLiveData().value?.rate
  if (rate != null) {
    // Shortcut-only rates have no slider, so the continue button is faded in here instead of by
    // the slider flow.
    if (rate.isShortcutsOnly) {
      // Shortcut-only rates start at the first shortcut's duration
      val firstShortcut = rate.shortcuts?.let { shortcuts ->
        shortcuts.getOrNull(0)
      }
      if (firstShortcut != null) {
        firstShortcut.duration?.let {
          scene.sceneRoot.findViewById<ShortcutPicker>(R.id.shortcutPicker)
              ?.setDuration(it.toLong())
          refreshIncrementLabels(it.toLong(), scene)
        }
      }
      val continueBtn = scene.sceneRoot.findViewById<LoadingButton>(R.id.continue_button)
      if (continueBtn != null) {
        if (continueBtn.alpha == 0f) {
          continueBtn
              .animate()
              .setDuration(1000L)
              .alphaBy(1f)
              .setInterpolator(FadeInInterpolator())
              .start()
        }
      }
    } else {
      val pickerContainer =
          scene.sceneRoot.findViewById<FrameLayout>(R.id.ratePickerContainer)
      val ratePickerView = pickerContainer?.children?.firstOrNull() as? RatePicker
      // With a quote, the slider scrolls to the quote's length in whole minutes: a 5400-second
      // span gives 90, and leftover seconds are dropped. Without a quote, the default increment is
      // selected.
      viewModel.getViewStateLiveData().value?.quote?.let { quote ->
        val durationMinutes =
          (quote.endTime.toEpochSecond() - quote.startTime.toEpochSecond()) / 60
        ratePickerView?.scrollToDuration(durationMinutes)
      } ?: ratePickerView?.selectDefaultIncrement(true)
    }
  }
}

/**
 * Decides whether to advance automatically, show the hint, and add the max-duration button.
 */
private fun CreateSessionController.setupContinueActions(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  val rate = state.rate
  if (rate != null) {
    if (rate.isShortcutsOnly) {
      val shortcuts = rate.shortcuts
      // Exactly one shortcut leaves nothing to choose; zero shortcuts, a null list or several
      // shortcuts fall to the hint setup.
      if (shortcuts != null && shortcuts.size == 1) {
        // A single shortcut leaves nothing to pick, so move straight on
        if (!state.showedQuote) {
          proceedToNextState()
          screenTracker.trackScreen(ScreenTracker.Screen.CREATE_SESSION_SCREEN)
        }
      } else {
        setupRatePickerHint(scene, state)
      }
    } else {
      setupRatePickerHint(scene, state)
    }
  }
  if (preferences.isMaxDurationEnabled) {
    setupMaxDurationButton(state, scene)
  }
}

/**
 * Chooses one of four layouts by picker variant and whether a space is selected; the transition
 * depends only on the space.
 */
private fun CreateSessionController.showEnterRateScene(state: ParkingViewModel.ViewState) {
  val isRatePickerVariant = preferences.isAppUsingV3RatePicker
  val layoutRes = if (isRatePickerVariant) {
    if (state.selectedSpace == null) R.layout.scene_enter_rate_v3 else R.layout.scene_enter_rate_v3_space
  } else {
    if (state.selectedSpace == null) R.layout.scene_enter_rate else R.layout.scene_enter_rate_space
  }
  val transitionRes = if (state.selectedSpace == null) {
    R.transition.enter_rate
  } else {
    R.transition.enter_rate_space
  }
  // Requires an attached activity.
  val scene = Scene.getSceneForLayout(binding.contentLayout, layoutRes, activity!!)
  // Only the classic variant with a rate that is not shortcuts-only builds a slider and waits for
  // its onReady; every other case transitions at once with a null picker.
  if (!isRatePickerVariant && !state.rate!!.isShortcutsOnly) {
    createSliderPicker(scene, state, transitionRes)
    return
  }
  transitionIntoEnterRate(scene, state, null, transitionRes)
}

/**
 * Fills the zone, space and vehicle texts and builds accessibility descriptions for the zone and
 * vehicle rows.
 */
private fun CreateSessionController.bindSessionDetails(
  state: ParkingViewModel.ViewState,
  scene: Scene,
) {
  val zoneText = scene.sceneRoot.findViewById<TextView>(R.id.zone_number_text)
  zoneText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  val zoneLocationText = scene.sceneRoot.findViewById<TextView>(R.id.zone_location_text)
  // When the user picked the zone, the zone number, location, divider and edit button are all
  // hidden.
  if (viewModel.hasUserPickedZone()) {
    zoneText?.visibility = View.GONE
    zoneLocationText?.visibility = View.GONE
    scene.sceneRoot.findViewById<View>(R.id.zone_divider)?.visibility = View.GONE
    scene.sceneRoot.findViewById<ImageButton>(R.id.zone_edit_button)?.visibility = View.GONE
  }
  val vehicleLayout = scene.sceneRoot.findViewById<LinearLayout>(R.id.vehicle_layout)
  vehicleLayout?.setAccessibilityRole()
  vehicleLayout?.isFocusable = true
  // The vehicle row is read out as one description, so the plate text below is excluded from
  // accessibility.
  vehicleLayout?.contentDescription = resources?.getString(
      R.string.vehicle_content_description,
      state.selectedVehicle?.let { formatVehicle(it) }
  )
  val zoneLayout = scene.sceneRoot.findViewById<LinearLayout>(R.id.zone_layout)
  zoneLayout?.setAccessibilityRole()
  zoneLayout?.isFocusable = true
  // A tap anywhere on the zone row triggers the zone text's own click handler.
  zoneLayout?.setOnClickListener { zoneText?.performClick() }
  zoneLayout?.contentDescription = resources?.getString(
      R.string.zone_content_description,
      getZoneTitle(state),
      state.selectedZone?.number
  )
  scene.sceneRoot.findViewById<TextView>(R.id.plate_label)?.text =
    activity?.getString(R.string.vehicle_label)
  scene.sceneRoot.findViewById<TextView>(R.id.space_label)?.text =
    activity?.getString(R.string.space_label)
  zoneText?.text = state.selectedZone?.number
  scene.sceneRoot.findViewById<TextView>(R.id.space_number_text)?.text = state.selectedSpace?.number
  val plateText = scene.sceneRoot.findViewById<TextView>(R.id.plate_text)
  plateText?.text = state.selectedVehicle?.let { formatVehicle(it) }
  plateText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  zoneLocationText?.text = getZoneTitle(state)
}
