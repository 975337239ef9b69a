/*
 * Shows a modal screen for adding time to an existing parking session, either with an embedded
 * RatePicker slider and ShortcutPicker pills, or with a RatePickerV3Fragment, depending on a
 * bundle flag. Once the session LiveData first delivers a non-null session, it loads the rate and
 * observes the view model's duration, sessionId and parkingFee values, which redraw the time text,
 * the confirm button's price and the remaining-time label. Confirming loads a quote, opens the
 * confirm-payment screen and then waits on the shared QuoteSessionViewModel for the result. Each
 * dismissal caused by the session or rate, rather than by the user, first notifies the target
 * controller if it implements RateListener.
 */
package app.rate.viewmodel

import activesession.ActiveSessionViewModel
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import analytics.Analytics
import app.display.QuoteSessionViewModel
import app.format.announceWithDebounce
import app.format.formatBoldTime
import app.format.formatMinutesDuration
import app.format.formatRoundedPrice
import app.format.setAccessibilityRole
import app.picker.ItemPicker.PickerItemCallback
import app.ratepicker.Increment
import app.ratepicker.LogLevel
import app.ratepicker.PickerItem.Shortcut
import app.ratepicker.RatePicker
import app.ratepicker.RateState
import com.bluelinelabs.conductor.Controller
import events.EventParams
import extensions.throttledClicks
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import kotlinx.coroutines.launch
import navigation.MainNavigationEventHandler
import org.threeten.bp.Duration
import ui.base.BaseFragment
import ui.session.ratepicker.RatePickerV3Fragment
import ui.session.ratepicker.toPickerRate
import ui.session.ratepicker.RatePickerMappers

@JvmSuppressWildcards
class AddTimeController(args: Bundle) : BaseFragment(args) {

  @Inject
  lateinit var preferences: AppPreferences

  lateinit var buttonConfirm: Button
  lateinit var buttonCancel: Button
  lateinit var addTimeProgressBar: ProgressBar
  private var slider: FrameLayout? = null
  lateinit var titlebar: LinearLayout
  lateinit var buttonsContainer: LinearLayout

  @Inject
  lateinit var mainNavigationEventHandler: MainNavigationEventHandler

  @Inject
  lateinit var viewModel: RateViewModel

  @Inject
  lateinit var activeSessionViewModel: ActiveSessionViewModel

  @Inject
  lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel

  override val screenName: String = "add_time"

  @Inject
  lateinit var sharedPreferences: SharedPreferences

  /**
   * Implemented by the target controller to learn that this screen closed itself because
   * extensions are disabled, the rate is closed, or the rate request failed with a 4xx code.
   */
  interface RateListener {
    fun onRateDismissed()
  }

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)
    // Done before anything else so the overlay container has no click handler while the screen is
    // shown.
    disableOverlayClick(view)

    view.findViewById<TextView>(R.id.session_view_carousel)?.visibility = View.GONE

    val viewV3 : LoadingButton? = view.findViewById(R.id.v3_info)
    viewV3?.visibility = View.GONE

    buttonConfirm = view.findViewById<Button>(R.id.button_confirm)!!
    buttonCancel = view.findViewById<Button>(R.id.button_cancel)!!
    addTimeProgressBar = view.findViewById<ProgressBar>(R.id.progressbar)!!
    slider = view.findViewById<FrameLayout>(R.id.rate_slider)
    titlebar = view.findViewById<LinearLayout>(R.id.titlebar)!!
    buttonsContainer = view.findViewById<LinearLayout>(R.id.button_row)!!

    // Only the legacy path builds a RatePicker here; the v3 path gets its picker later from
    // showRatePickerV3, once a rate arrives.
    if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER").not()) {
      val picker = RatePicker(view.context).apply {
        this.setLogLevel(LogLevel.VERBOSE)
      }

      // this is so we can get the keystrokes
      slider?.isFocusable = true
      slider?.addView(picker)
      // Key events reach the focusable slider frame and are forwarded to the picker, which is what
      // lets hardware keys move the selection.
      slider?.setOnKeyListener { _, keyCode, event ->
        picker.onKeyUp(keyCode, event)
      }

    }

    // The config result only supplies the locale used for the display label, so it is observed
    // independently of the session.
    viewModel.settings.reObserve(this, configObserver)

    viewModel.session.observe(this, Observer {

      // if the session is closed (or extensions disabled)
      if (it != null && !it.zone.settings.extensionsEnabled) {
        (targetController as? RateListener)?.onRateDismissed()
        closeController()
        return@Observer
      }

      // make sure the session exists before you call anything else
      if (it != null) {

        // Removes every session observer owned by this screen, including this one, so the
        // extensions check and the rate load run only for the first non-null session.
        viewModel.session.removeObservers(this)

        // if the session does exists, then start the observation process
        if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
          // get the rate and wire up the slider
          viewModel.loadRate(args.getLong("sessionId")).reObserve(
            this,
            rateObserver
          )
        } else {
          // get the rate and wire up the slider
          viewModel.loadLegacyRate(args.getLong("sessionId")).reObserve(
            this,
            rateObserver
          )

        }

        // set the listeners up
        viewModel.duration.reObserve(this, durationObserver)
        // The sessionId LiveData drives the remaining-time label; in the v3 path it is filled with
        // the increment's freeMinutes.
        viewModel.sessionId.reObserve(this, extraTimeObserver)
        viewModel.parkingFee.reObserve(this, priceObserver)

        // Listeners are bound only after the first non-null session, because the confirm flow
        // reads zone, space and vehicle from the current session value.
        viewModel.session.reObserve(this, Observer {
          bindListeners()
        })

      }

    })


  }

  /**
   * The observers are kept in fields so the same instance is passed each time reObserve registers
   * them again, for example after a retry or an expired quote.
   */
  private val confirmPaymentObserver = Observer<QuoteSessionViewModel.ResultStatus?> {
    handleConfirmPaymentEvent(args, it)
  }

  private val durationObserver = Observer<Long> {
    updateTimeDisplay(args, it)
  }

  private val priceObserver = Observer<Float> {
    updatePriceDisplay(it)
  }

  private val extraTimeObserver = Observer<Long> {
    updateTimeRemaining(it)
  }

  private val rateObserver = Observer<Resource<Rate>> { handleRateResource(it) }
  private val configObserver = Observer<Resource<AppConfig>> { handleConfigResource(it) }


  /**
   * The flag picks the modal view's alpha, 1 when true and 0 otherwise; controls applies to the
   * title bar, button row and slider container, and overlay applies to the retry container. The
   * calls in this screen use three states: loading (true, INVISIBLE, GONE), error with retry
   * (false, INVISIBLE, VISIBLE), and ready (false, VISIBLE, GONE).
   */
  private fun setControlsVisibility(animation : Boolean = false, controls : Int, overlay : Int) {
    if (animation) {
      animateAlpha(1f)
    } else {
      animateAlpha(0f)
    }
    titlebar.visibility = controls
    buttonsContainer.visibility = controls
    view?.findViewById<ConstraintLayout>(R.id.add_time_slider_container)?.visibility = controls

    view?.findViewById<ConstraintLayout>(R.id.retry_container)?.visibility = overlay
  }

  private fun animateAlpha(alpha : Float) {
    val modalView = view?.findViewById<View>(R.id.modal_view)
    // Fades the modal view over 250 ms. When no view is attached, the safe calls make this do
    // nothing.
    modalView?.animate()?.alpha(alpha)?.setInterpolator(AccelerateDecelerateInterpolator())?.setDuration(250)?.start()
  }

  private fun bindListeners() {

    if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER").not()) {
      // The legacy picker is the first child of the slider frame, added in onViewCreated; in the
      // v3 path this stays null and the block is skipped.
      val pickerView: RatePicker? = slider?.children?.firstOrNull() as? RatePicker

      // hide the picker itself from accessibility services
      pickerView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)

      pickerView?.let {
        // The role is set only when a picker exists, so screen readers treat the focusable frame,
        // not the picker, as the slider.
        slider?.setAccessibilityRole("slider")
      }

      pickerView?.setListener(object : RatePicker.Listener {
        override fun onShortcutReached(shortcut: Shortcut) {
          println("We hit a shortcut: $shortcut")
        }

        override fun onSelectionChange(increment: Increment) {
          // Each picker step writes minutes and fee into the view model, whose observers then
          // refresh the time text and the confirm button's price.
          viewModel.setDuration(increment.minutes)
          viewModel.setParkingFee(increment.fee)
          analytics().logEvent("extend_session_picker_change")

          //Announce only parking time and parking price
          lifecycleScope.launch {
            // The announced text is read from the two TextViews inside the lambda, so it reflects
            // whatever the duration observer has written into them by then.
            slider?.announceWithDebounce {
              "${view?.findViewById<TextView>(R.id.session_view_parking_time)?.text} " +
                "${view?.findViewById<TextView>(R.id.session_view_parking_price)?.text}"
            }
          }
        }

        override fun onMinReached(increment: Increment) {
          println("We hit our min: $increment")
        }

        override fun onMaxReached(increment: Increment) {
          // just show a toast
          val text = resources?.getString(R.string.add_time_max_length_allowed) ?: ""
          // If resources are unavailable, the toast is shown with an empty string.
          showToast(text)
        }

        override fun onSettled() {
        }

      })
    }

    // Both buttons use throttled clicks, so rapid taps do not start several closes or quote loads.
    disposables.add(buttonCancel.throttledClicks().subscribe { closeController() })
    disposables.add(
        buttonConfirm.throttledClicks().subscribe {
          analytics().logEvent("extend_session_pay")
          viewModel.loadQuote().observe(
              this,
              Observer {
                // The three statuses drive the button and progress bar: LOADING swaps the button
                // for the spinner, and SUCCESS and ERROR swap them back.
                when (it?.status) {
                  Status.SUCCESS -> {
                    it.data?.let { quote ->
                      analytics().logEvent("extend_session_confirm")

                      // The screen is set before status observation starts, because
                      // handleConfirmPaymentEvent ignores results unless the screen is
                      // ADD_TIME_SCREEN.
                      confirmPaymentSharedViewModel.setScreen(QuoteSessionViewModel.Screen.ADD_TIME_SCREEN)

                      confirmPaymentSharedViewModel.getStatus().reObserve(this, confirmPaymentObserver)
                      // The space number is preferred, then the licence plate, then an empty
                      // string; a missing zone id or name becomes 0 or an empty string.
                      mainNavigationEventHandler.showConfirmPayment(
                          router, quote.id, viewModel.quoteTime.value, false,
                          viewModel.session.value?.zone?.id ?: 0,
                          viewModel.session.value?.zone?.name ?: "",
                          viewModel.session.value?.space?.number
                              ?: (viewModel.session.value?.vehicle?.licensePlateNumber ?: ""),
                          viewModel.session.value?.zone?.number ?: "",
                          null, false, false, null, false, viewModel.getDisplayLabel(activity as Context), false, quote.isWalletOnly())
                    }
                    addTimeProgressBar.visibility = View.INVISIBLE
                    buttonConfirm.visibility = View.VISIBLE
                    // The screen stays open while the confirm screen is shown so it can handle
                    // the result. If the data was null, it closes without navigating.
                    if (it.data == null) closeController()
                  }
                  Status.LOADING -> {
                    buttonConfirm.visibility = View.INVISIBLE
                    addTimeProgressBar.visibility = View.VISIBLE
                  }
                  Status.ERROR -> {
                    addTimeProgressBar.visibility = View.INVISIBLE
                    buttonConfirm.visibility = View.VISIBLE
                    analytics().logEvent("extend_session_pay_error")
                    // Error messages are matched against known QuoteErrorType codes; a missing
                    // message shows nothing.
                    it.message?.let {
                      showQuoteError(it)
                    }
                  }
                  else -> {}
                }
              })
        })
  }

  /**
   * Results are handled only when the shared view model says they belong to ADD_TIME_SCREEN, and
   * only then is the shared state reset. Results tagged for another screen are left untouched for
   * that screen.
   */
  private fun handleConfirmPaymentEvent(args: Bundle, event: QuoteSessionViewModel.ResultStatus?) {
    event?.let {
      // Only AddTimeController QuoteSessionViewModel should process the Result event.
      if (confirmPaymentSharedViewModel.getScreen() == QuoteSessionViewModel.Screen.ADD_TIME_SCREEN) {
        when (it) {
          // Any of the three success variants means the extension was paid, so the screen closes.
          QuoteSessionViewModel.ResultStatus.SUCCESS,
          QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_SMS,
          QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_APP_REVIEW -> {
            closeController()
          }
          QuoteSessionViewModel.ResultStatus.QUOTE_EXPIRED -> {
            // On an expired quote, the quote from the shared view model is handed back, the
            // loading state is shown, and the rate is fetched again through loadRate whatever the
            // v3 flag. The rate observer then rebuilds the picker and requests a fresh quote.
            viewModel.setQuote(confirmPaymentSharedViewModel.getQuote())
            // show quote loading information..
            setControlsVisibility(true, View.INVISIBLE, View.GONE)
            // wait for the rate observer
            viewModel.loadRate(args.getLong("sessionId")).reObserve(
              this,
              rateObserver
            )
          }
          else -> {
            // no-op
          }
        }
        // Reset after handling the event
        confirmPaymentSharedViewModel.reset()
      }
    }
  }

  /**
   * The visibility branch reads the v3 setting from preferences, while the picker update below
   * reads the bundle flag, so the two can differ if they disagree.
   */
  private fun updateTimeDisplay(args: Bundle, value: Long) {
    // get the controls to display on the screen
    if (preferences.isAppUsingV3RatePicker) {
      view?.findViewById<TextView>(R.id.session_view_parking_time)?.apply {
        visibility = View.GONE
      }
      view?.findViewById<TextView>(R.id.session_view_parking_price)?.apply {
        visibility = View.GONE
      }
    } else {
      view?.findViewById<TextView>(R.id.session_view_parking_time)?.apply {
        // A duration of a full day or more, 1440 minutes or above, shows the 24-hour string; for
        // example, 90 is formatted as a minutes duration, while 1440 or 2000 show the same 24-hour
        // text.
        this.text = if (value >= Duration.ofDays(1).toMinutes()) {
          activity?.getString(R.string.time_picker_add_24_hours, "")?.trim()
        } else {
          value.formatMinutesDuration(activity as Context, false)
        }
      }

      view?.findViewById<TextView>(R.id.session_view_parking_price)?.apply {
        // The text becomes null when no rate has loaded yet; a loaded rate with a null timezone
        // throws here.
        this.text = viewModel.rate.value?.data?.let { rate ->
          formatBoldTime(activity as Context, value, rate.createdAt, rate.timezone!!)
        }
      }
    }

    // if we are not using the v3 rate picker then update the time
    if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER").not()) {
      // get the custom picker view
      val picker: ShortcutPicker? = view?.findViewById(R.id.shortcut_picker)
      // update the time display
      picker?.setDuration(value)
    }
  }

  /**
   * The confirm button doubles as the price display; it is left with null text until the rate and
   * its currency are known.
   */
  private fun updatePriceDisplay(value: Float) {
    // get the controls to display on the screen
    val price = buttonConfirm

    // format the displayed text
    price.text = viewModel.rate.value?.data?.currency?.let {
      resources?.getString(R.string.add_time_confirm, formatRoundedPrice(value, it, activity as Context))
    }
  }

  private fun updateTimeRemaining(value: Long) {
    view?.findViewById<TextView>(R.id.meter_has_time)?.apply {
      // Zero or negative values hide the label instead of showing an empty amount.
      if (value > 0L) {
        visibility = View.VISIBLE
        text = activity?.getString(R.string.time_left_added, value)
      } else {
        visibility = View.GONE
      }
    }
  }

  private fun showQuoteError(message: String) {
    // Each branch maps a server error code to its display string. A message that matches none of
    // them shows nothing.
    when (message) {
      QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showMessage(
          QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
      QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showMessage(
          QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
      QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showMessage(
          QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
      QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showMessage(
          QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
      QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showMessage(
          QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString
      )
      QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showMessage(
          QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString
      )
      QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showMessage(
          QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString
      )
      QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showMessage(
          QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString
      )
      QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showMessage(
          QuoteService.QuoteErrorType.NOT_FOUND.errorString
      )
      QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showMessage(
          QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString
      )
      QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showMessage(
          QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString
      )
      QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showMessage(
          QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString
      )
      QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showMessage(
          QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString
      )
    }
  }

  private fun handleRateResource(it: Resource<Rate>) {
    when (it.status) {
      Status.SUCCESS -> {
        // A success without data is ignored. Otherwise the resource is stored in the view model
        // before applyRate, so the time and price formatters can read rate.value.
        it.data?.let { rate ->
          viewModel.setRate(it)
          applyRate(rate)
        }
      }

      Status.ERROR -> {
        // A 4xx code closes the screen. A missing error, a missing code or any other code shows
        // the retry overlay instead.
        if (it.error?.code in 400..499) {
          (targetController as? RateListener)?.onRateDismissed()
          closeController()
        } else {
          setControlsVisibility(false, View.INVISIBLE, View.VISIBLE)
          showRetryButton()
        }
      }

      Status.LOADING -> {
        // ignored
      }
    }
  }

  private fun handleConfigResource(it: Resource<AppConfig>) {
    when (it.status) {
      Status.SUCCESS -> {
        // A null locale is passed through as is.
        viewModel.setLabel(it.data?.locale)
      }
      Status.LOADING,
      Status.ERROR -> {
        // ignored
      }
    }
  }


  private fun disableOverlayClick(view: View) {
    // The container must exist in both layouts; the non-null assertion throws otherwise.
    val container = view.findViewById<FrameLayout>(R.id.modal_container)!!
    container.setOnClickListener(null)
  }

  private fun applyRate(rate: Rate) {
    // A closed rate dismisses the screen before any picker is set up.
    if (rate.isOpen.not()) {
      (targetController as? RateListener)?.onRateDismissed()
      closeController()
      return
    }

    // if we are using the v3 rate picker
    if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
      showRatePickerV3(rate)
      return
    }

    val picker = view?.findViewById<ShortcutPicker>(R.id.shortcut_picker)
    // In both legacy layouts, shortcut pills are shown; commercial zones are flagged so the picker
    // can treat them differently.
    picker?.let { shortcutPicker ->
      shortcutPicker.setShortcuts(
          rate.shortcuts,
          viewModel.session.value?.zone?.settings?.isCommercial ?: false
      )
      shortcutPicker.setListener(
          object : PickerItemCallback<Rate.Shortcut> {
            override fun onSelectionCleared() {

            }

            override fun onItemSelected(item: Rate.Shortcut) {
              analytics().logEvent(
                  "extend_session_shortcut_pill",
                  EventParams
                      .of(
                          "shortcut_description" to item.description,
                          "shortcut_label" to item.label,
                          "shortcut_name" to item.name,
                          "shortcut_duration" to item.duration.toString()
                      )
              )
              viewModel.applyShortcut(item)

              // When the slider is also in use, picking a pill moves the legacy RatePicker to the
              // matching shortcut so both controls agree.
              if (rate.isShortcutsOnly.not()) {
                val slider = (view?.findViewById<FrameLayout>(R.id.rate_slider))
                val pickerView: RatePicker? = slider?.children?.firstOrNull() as? RatePicker
                pickerView?.showShortcut(RatePickerMappers.toShortcutItem(item))
              }
            }
          }
      )
    }

    // Shortcuts-only rates hide the slider and preselect the first pill, applying it to the view
    // model. A null or empty shortcut list throws here.
    if (rate.isShortcutsOnly) {
      slider?.visibility = View.GONE
      picker?.selectItem(0)
      viewModel.applyShortcut(rate.shortcuts!![0])
      setControlsVisibility(false, View.VISIBLE, View.GONE)
      return
    }

    // Any exception while building the picker state shows the negative-parking-time error and
    // closes the screen.
    try {
      val pickerView: RatePicker? = slider?.children?.firstOrNull() as? RatePicker
      pickerView?.setRateState(RateState(rate.toPickerRate(), null))


      // Alpha is reset to 1 so the slider is visible after an earlier fade.
      slider?.visibility = View.VISIBLE
      slider?.alpha = 1f

      setControlsVisibility(false, View.VISIBLE, View.GONE)

      // pull the new quote for the updated time
      viewModel.setQuote()
    } catch (e: Exception) {
      showMessage(
          R.string.error_negative_parking_time
      )
      closeController()
    }
  }

  /**
   * The timezone and increments must be non-null, or this throws. Shortcuts are passed only if the
   * list is an ArrayList, otherwise null.
   */
  private fun showRatePickerV3(rate: Rate) {
    // create the rate picker v3
    val newFragment = RatePickerV3Fragment.newInstance(
      rate.createdAt,
      rate.timezone!!,
      rate.increments!!.rates.map { it.increment }.toLongArray(),
      rate.shortcuts as? ArrayList<Rate.Shortcut>,
      viewModel.session.value?.zone?.settings?.isCommercial ?: false
    )

    // add the new fragment into the dialog
    (activity as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
      view?.findViewById<ViewGroup>(R.id.session_view_container)?.let { container ->
        fragmentManager
          .beginTransaction()
          .replace(container.id, newFragment, "RATE_PICKER_V3_FRAGMENT")
          .commit()
      }
    }

    // show the slider but hide the other stuff
    setControlsVisibility(false, View.VISIBLE, View.GONE)

    // wait for the callback from the rate picker
    newFragment.duration2.observe(
      this,
      androidx.lifecycle.Observer { duration ->
        // update the view model:
        duration?.let {
          // figure out what the rate is at the given duration
          val rate = rate.increments!!.rates.firstOrNull { it.increment == duration }
          // The duration is matched exactly against the increments list, for example 60 picks the
          // increment whose value is 60. A value with no match leaves the view model unchanged.
          rate?.let {
            // change stuff
            viewModel.setDuration(it.increment)
            viewModel.setSessionId(it.freeMinutes)
            viewModel.setParkingFee(it.fee)
          }
        }
      }
    )
  }

  companion object {
    /**
     * The bundle carries the session id and the picker flag that every later branch reads. The
     * target receives RateListener callbacks.
     */
    fun <T : Controller> newInstance(sessionId: Long, target: T, supportsRateV3: Boolean):
        AddTimeController {
      val bundle = Bundle()
      bundle.putLong("sessionId", sessionId)
      bundle.putBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER", supportsRateV3)
      return AddTimeController(bundle).apply {
        targetController = target
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    // inflate the control screen
    val res = if (args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) R.layout.controller_addtime_v3 else R.layout.controller_addtime

    return inflater.inflate(res, container, false)
  }


  private fun showRetryButton() {
    val retryButton = view?.findViewById<AlphaButton>(R.id.retry_button)
      // Attached only after a non-4xx rate error; each call replaces the previous listener.
      retryButton?.setOnClickListener {
          onRetryClicked(it)
      }
  }

  private fun onRetryClicked(view: View) {
    // Retrying shows the loading state and reloads through loadRate, not the legacy loader,
    // whatever the bundle flag.
    setControlsVisibility(true, View.INVISIBLE, View.GONE)
        // reload the rate
        viewModel.loadRate(args.getLong("sessionId")).reObserve(
            this,
            rateObserver
        )
  }

  override fun onAttach(view: View) {
    super.onAttach(view)
    Analytics.trackScreen(this)
    // Runs on every attach, passing the bundle's sessionId to setQuoteTime before any quote is
    // requested.
    viewModel.setQuoteTime(args.getLong("sessionId"))
  }

}
