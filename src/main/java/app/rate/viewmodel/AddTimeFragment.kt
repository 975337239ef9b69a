/*
 * Runs the screen for extending a parking session: it waits for the session from RateViewModel,
 * refuses zones without extensions, loads a rate and binds it to a picker. The picker is the V3 or
 * the legacy one, chosen by the BUNDLE_IS_APP_USING_V3_RATEPICKER argument. Picker choices push
 * duration, fee and the sessionId value into the view model, and observers of those values update
 * the duration texts, the free-minutes label and the pay button text. Tapping confirm loads a
 * quote and, on success, starts ControllerActivity with a bundle describing the session;
 * QuoteSessionViewModel later reports the payment result to handleAddTimeState. The fragment
 * should be built by newInstance, because onCreate, onCreateView and onViewCreated all read the
 * session id and the picker flag from its arguments.
 */
package app.rate.viewmodel

import android.content.Context
import android.content.Intent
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import events.EventParams
import app.display.QuoteSessionViewModel
import extensions.plusAssign
import extensions.throttledClicks
import app.format.*
import notification.NotificationConfig
import notification.ToastBuilder
import app.picker.ItemPicker
import app.ratepicker.Increment
import app.ratepicker.LogLevel
import app.ratepicker.PickerItem
import app.ratepicker.RatePicker
import app.ratepicker.RateState
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.threeten.bp.Duration
import ui.base.BaseController
import ui.base.ViewModelFactory
import ui.session.ratepicker.RatePickerV3Fragment
import ui.session.ratepicker.toPickerRate
import ui.session.ratepicker.toPickerShortcut

/**
 * Lifecycle order matters: onCreate hands the session id to the view model, onCreateView picks the
 * layout, and onViewCreated looks up views and waits for the session. bindRate and bindListeners
 * run only once data arrives, and removeFragment is the exit used by cancel, success and error
 * paths.
 */
class AddTimeFragment : BaseController() {
    /**
     * These lateinit views are assigned in onViewCreated, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var buttonConfirm: Button
    private lateinit var buttonCancel: Button
    private lateinit var addTimeProgressBar: ProgressBar
    private lateinit var buttonsContainer: LinearLayout
    private lateinit var titlebar: LinearLayout
    private lateinit var frameMain: FrameLayout
    /**
     * In legacy mode it holds the RatePicker as its first child; it is looked up without !!, so
     * every use goes through a null check.
     */
    private var container: FrameLayout? = null

    /**
     * This must be injected before onCreate runs, since onCreate calls setQuoteTime on it.
     */
    @Inject
    lateinit var viewModel: RateViewModel
    /**
     * Shared with the payment flow started from the confirm button; its screen marker and status
     * tell handleAddTimeState whether a result belongs to this screen.
     */
    @Inject
    lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /**
     * This is returned as controllerName.
     */
    private var screenName = "add_time"

    /**
     * The observers are kept as fields so the same instances are handed to reObserve each time a
     * source is observed again.
     */
    private val confirmStateObserver = Observer<QuoteSessionViewModel.ResultStatus?> { handleAddTimeState(it) }
    private val durationObserver = Observer<Long> { updateDurationText(it) }
    private val extraMinutesObserver = Observer<Long> { updateExtraMinutesText(it) }
    private val feeObserver = Observer<Float> { updateConfirmButtonText(it) }
    private val rateObserver = Observer<Resource<Rate>> { handleRateResource(it) }

    override val controllerName get() = screenName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong returns 0 when the key is absent, so a fragment whose arguments lack
        // KEY_SESSION_ID passes 0 here.
        arguments?.getLong("KEY_SESSION_ID")?.let {
            viewModel.setQuoteTime(it)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // A false or missing flag selects the legacy layout.
        val view = if (arguments?.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER") == true) {
            inflater.inflate(R.layout.cow_page_add_time_v3, container, false)
        } else {
            inflater.inflate(R.layout.cow_page_add_time, container, false)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! calls require both layouts to contain these ids; a missing one makes
        // onViewCreated throw.
        buttonConfirm = view.findViewById<Button>(R.id.buttonConfirm)!!
        buttonCancel = view.findViewById<Button>(R.id.buttonCancel)!!
        addTimeProgressBar = view.findViewById<ProgressBar>(R.id.progressBarLoading)!!
        buttonsContainer = view.findViewById<LinearLayout>(R.id.button_layout)!!
        frameMain = view.findViewById<FrameLayout>(R.id.frame_main)!!
        titlebar = view.findViewById<LinearLayout>(R.id.llTitleBar)!!
        // The container is allowed to be missing, so the legacy picker is simply not attached when
        // it is.
        container = view.findViewById(R.id.frame_rate_picker)
        // This must come after frameMain is assigned above, or the lateinit access would throw.
        disableFrameClick()

        view.findViewById<TextView>(R.id.feesTermsTV)?.visibility = View.GONE

        view.findViewById<LoadingButton>(R.id.buttonShowFees)?.visibility = View.GONE

        // The legacy picker is built in code and added as the container's only child;
        // bindListeners and bindRate later find it as firstOrNull. The container is made focusable
        // so it receives key events, and it forwards them to the picker's onKeyUp.
        arguments?.let {
            if (!it.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")) {
                val ratePicker = RatePicker(view.context)
                ratePicker.setLogLevel(LogLevel.VERBOSE)
                container?.isFocusable = true
                container?.addView(ratePicker)
                container?.setOnKeyListener { _, code, event ->
                    ratePicker.onKeyUp(code, event)
                }
            }
        }


        val sessionLiveData = viewModel.session
        // Null emissions are ignored; the first non-null session removes this observer, so the
        // extensions check and the setup below run once.
        sessionLiveData.observe(viewLifecycleOwner) { session ->
                session?.let {
                    sessionLiveData.removeObservers(viewLifecycleOwner)

                    // A zone with extensions disabled gets a toast and the fragment closes before
                    // any rate is requested.
                    if (!session.zone.settings.extensionsEnabled) {
                        showErrorToast()
                        removeFragment()
                        return@observe
                    }

            arguments?.let {
                val sessionId = it.getLong("KEY_SESSION_ID")
                val isApplyingV3RatePicker = requireArguments().getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")
                if (isApplyingV3RatePicker) {
                    // Both loaders report into rateObserver, which sends the result on to
                    // handleRateResource.
                    viewModel.loadRate(sessionId).reObserve(this, rateObserver)
                } else {
                    viewModel.loadLegacyRate(sessionId).reObserve(this, rateObserver)
                }

                viewModel.duration.reObserve(this, durationObserver)
                // The value observed here is the one showRatePickerV3 fills from an increment's
                // freeMinutes through setSessionId.
                viewModel.sessionId
                        .reObserve(this, extraMinutesObserver)
                viewModel.parkingFee.reObserve(this, feeObserver)
                // bindListeners runs on each emission this observer receives.
                viewModel.session.reObserve(this, Observer{
                    bindListeners()
                })
            }
        }
        }
    }

    /**
     * Fades the scrim to the given alpha over 250 ms with ease-in-out; it does nothing when the
     * view or the scrim is missing.
     */
    private fun animateAlpha(alpha: Float) {

        view?.findViewById<View>(R.id.scrim)
                ?.animate()
                ?.alpha(alpha)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setDuration(250)
                ?.start()
    }

    /**
     * The picker listener is attached only when a legacy RatePicker is the container's first
     * child; the cancel and confirm handlers are bound in both modes.
     */
    private fun bindListeners() {
        val ratePicker = container?.children?.firstOrNull() as? RatePicker
        ratePicker?.let {
            // The picker itself is hidden from accessibility services while its container takes
            // the slider role and speaks the changes.
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            container?.setAccessibilityRole("slider")
            it.setListener(object : RatePicker.Listener {
                override fun onShortcutReached(shortcut: PickerItem.Shortcut) {
                    println("We hit a shortcut: $shortcut")
                }

                override fun onSelectionChange(increment: Increment) {
                    // Each selection stores the increment's minutes and fee in the view model and
                    // logs an analytics event.
                    viewModel.setDuration(increment.minutes)
                    viewModel.setParkingFee(increment.fee)
                    analytics.logEvent("extend_session_picker_change")
                    // This runs in lifecycleScope, so the pending announcement is cancelled when
                    // the fragment is destroyed. The spoken text is read from the tvDateTime and
                    // tvDurationEntry views, not from the increment.
                    lifecycleScope.launch {
                        container?.let { frame ->
                            frame.announceWithDebounce(announcement = {
                                val timeDuration = view?.findViewById<TextView>(R.id.tvDateTime)?.text
                                val timeDurationEnding = view?.findViewById<TextView>(R.id.tvDurationEntry)?.text

                                "$timeDuration $timeDurationEnding"
                            })
                        }
                    }
                }

                override fun onMinReached(increment: Increment) {
                    println("We hit our min: $increment")
                }

                // Reaching the maximum queues an error notification with the hours message;
                // reaching the minimum only prints.
                override fun onMaxReached(increment: Increment) {
                    val errorMessageString = resources.getString(R.string.duration_error_message_hours)
                    enqueue(NotificationConfig.error(errorMessageString))
                }

                override fun onSettled() {
                }
            })
        }

        // The throttled click subscriptions are added to disposables held by BaseController.
        disposables += buttonCancel.throttledClicks().subscribe { removeFragment() }

        disposables += buttonConfirm.throttledClicks().subscribe {
            analytics.logEvent("extend_session_pay")
            // The quote status drives the button. LOADING swaps the button for the spinner,
            // SUCCESS and ERROR swap it back, and ERROR also maps the message to a known quote
            // error.
            viewModel.loadQuote().observe(viewLifecycleOwner) { quote ->
                when (quote?.status) {
                    Status.SUCCESS -> {
                        quote.data?.let {
                            analytics.logEvent("extend_session_confirm")
                            // The screen marker is set before status is observed, because
                            // handleAddTimeState acts only on results for ADD_TIME_SCREEN.
                            confirmPaymentSharedViewModel.setScreen(QuoteSessionViewModel.Screen.ADD_TIME_SCREEN)
                            confirmPaymentSharedViewModel.getStatus().reObserve(
                                    this,
                                    confirmStateObserver)
                            val args = Bundle().apply {
                                putLong("BUNDLE_QUOTE_ID", it.id)
                                // quoteTime holds the value set from KEY_SESSION_ID in onCreate
                                // and is sent as BUNDLE_SESSION_ID; it falls back to 0 when unset.
                                putLong("BUNDLE_SESSION_ID", viewModel.quoteTime.value ?: 0)
                                // A missing session or zone gives empty strings rather than
                                // omitting the keys.
                                putString("BUNDLE_ZONE_NUMBER", viewModel.session.value?.zone?.number ?: "")
                                putString("BUNDLE_ZONE_NAME", viewModel.session.value?.zone?.name ?: "")

                                // Falls back to the plate number when the session has no space
                                val spaceOrLpn = viewModel.session.value?.space?.number ?: viewModel.session.value?.vehicle?.licensePlateNumber
                                ?: ""
                                putString("BUNDLE_SPACE_OR_LPN", spaceOrLpn)

                                putBoolean("BUNDLE_IS_WALLET_ONLY", it.isWalletOnly())
                            }
                            // The arguments travel nested under ADD_TIME_BUNDLE_KEY, and
                            // ADD_TIME_CONTROLLER selects the screen ControllerActivity shows.
                            startActivity(Intent(activity, ControllerActivity::class.java)
                                    .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.ADD_TIME_CONTROLLER)
                                    .putExtra("ADD_TIME_BUNDLE_KEY", args))
                        }
                        // Progress is reset on success. The fragment is closed here only when the
                        // quote has no data and no activity was started.
                        addTimeProgressBar.visibility = View.INVISIBLE
                        buttonConfirm.visibility = View.VISIBLE
                        if (quote.data == null) removeFragment()
                    }
                    Status.LOADING -> {
                        // While the quote loads, the confirm button is hidden behind the progress
                        // bar so it cannot be tapped again.
                        buttonConfirm.visibility = View.INVISIBLE
                        addTimeProgressBar.visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        addTimeProgressBar.visibility = View.INVISIBLE
                        buttonConfirm.visibility = View.VISIBLE
                        analytics.logEvent("extend_session_pay_error")
                        // A null message leaves the error silent, apart from the analytics event.
                        quote.message?.let {
                            showQuoteErrorMessage(it)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Null statuses and statuses for other screens are ignored. The three success kinds close the
     * screen. QUOTE_EXPIRED copies the shared quote into the view model, raises the scrim, hides
     * the chrome and reloads the rate with loadLegacyRate whatever the picker flag.
     */
    private fun handleAddTimeState(it: QuoteSessionViewModel.ResultStatus?) {
        if (it != null && confirmPaymentSharedViewModel.getScreen() == QuoteSessionViewModel.Screen.ADD_TIME_SCREEN) {
            when (it) {
                QuoteSessionViewModel.ResultStatus.SUCCESS,
                QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_SMS,
                QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_APP_REVIEW -> {
                    removeFragment()
                }
                QuoteSessionViewModel.ResultStatus.QUOTE_EXPIRED -> {
                    viewModel.setQuote(confirmPaymentSharedViewModel.getQuote())
                    setLayoutVisibility(true, View.INVISIBLE, View.GONE)

                    arguments?.let {
                        val sessionId = it.getLong("KEY_SESSION_ID")
                        viewModel.loadLegacyRate(sessionId).reObserve(this, rateObserver)
                    }
                }

                else -> {}
            }
            // The reset runs after any non-null status for this screen, including those that fall
            // into the empty else.
            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * When getIsEnabled is true, both duration texts are hidden. Otherwise 1440 minutes (one day)
     * is the cut-off: 1500 shows the trimmed close_to_expiration text, while 90 is formatted as a
     * duration without weeks.
     */
    private fun updateDurationText(duration: Long) {
        if (viewModel.getIsEnabled()) {
            view?.findViewById<TextView>(R.id.tvDateTime)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tvDurationEntry)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.tvDateTime)?.let {
                it.text = if (duration >= Duration.ofDays(1).toMinutes()) activity?.getString(R.string.close_to_expiration, "")?.trim() else duration.formatMinutesDuration(activity as Context, showweeks = false)
            }

            view?.findViewById<TextView>(R.id.tvDurationEntry)?.let {
                // The end-time text needs a loaded rate, and the text is cleared when there is
                // none; rate.timezone!! throws if a loaded rate has no timezone.
                val rateLiveData = viewModel.rate.value
                val rate = rateLiveData?.data

                it.text = if (rateLiveData != null && rate != null) formatBoldTime(activity as Context, duration, rate.createdAt, rate.timezone!!) else null
            }
        }

        // SHORTCUT PICKER extend or V3 RATE PICKER
        if (arguments?.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER") == true) {
            // V3 RATE PICKER Duration is set
            // through the view model itself
            return
        }
        // In legacy mode the shortcut picker is kept in step with the current duration.
        val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.extending_shortcut_picker)
        shortcutPicker?.let { picker ->
            picker.setDuration(duration)
        }
    }

    /**
     * The button text becomes null until a rate with a currency is loaded. After that it is
     * action_pay_price filled with the fee rounded for that currency.
     */
    private fun updateConfirmButtonText(extensionPrice: Float) {
        val rate = viewModel.rate.value?.data
        val currency = rate?.currency
            buttonConfirm.text = currency?.let {
                resources.getString(R.string.action_pay_price, formatRoundedPrice(
                        extensionPrice,
                        it,
                        activity as Context))
            }
    }

    /**
     * A positive value such as 15 shows the label filled through free_minutes_fmt; a value of 0 or
     * below hides it.
     */
    private fun updateExtraMinutesText(sessionId: Long) {
        // This is a plain let, not ?.let, so it runs even when the view is missing, and the it?.
        // calls guard each access.
        view?.findViewById<TextView>(R.id.tvFreeMinutes).let {
            if (sessionId > 0) {
                it?.visibility = View.VISIBLE
                it?.text = activity?.getString(R.string.free_minutes_fmt, sessionId)
            } else {
                it?.visibility = View.GONE
            }
        }
    }

    /**
     * Only strings equal to a known QuoteErrorType errorType show that type's errorString; any
     * other message shows nothing.
     */
    private fun showQuoteErrorMessage(responseCodeAndType: String) {
        when (responseCodeAndType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Shows the action_pay_price_error toast; nothing happens once the fragment has no activity.
     */
    private fun showErrorToast() {
        val errorToastString = NotificationConfig.message(resources.getString(R.string.action_pay_price_error))
        activity?.let {
            ToastBuilder(it).setMessage(errorToastString).show()
        }
    }

    /**
     * SUCCESS with data stores the rate and binds it, while SUCCESS with null data and LOADING do
     * nothing. ERROR toasts and closes for a client code such as 404 and for every other error
     * alike.
     */
    private fun handleRateResource(rate: Resource<Rate>) {
        when (rate.status) {
            Status.SUCCESS -> {
                rate.data?.let {
                    viewModel.setRate(rate)
                    bindRate(it)
                }
            }

            Status.ERROR -> {
                if (rate.error?.code in 400..499) {
                    showErrorToast()
                    removeFragment()
                    return
                }
                showErrorToast()
                removeFragment()
            }
            else -> {}
        }
    }

    /**
     * commit schedules the removal rather than running it at once, so the code after a call still
     * runs.
     */
    private fun removeFragment() {
        parentFragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
    }

    /**
     * Clearing frameMain's listener leaves the frame with no click action.
     */
    private fun disableFrameClick() {
        frameMain.setOnClickListener(null)
    }

    /**
     * A closed rate toasts and exits. In V3 mode the rate goes to showRatePickerV3. Otherwise the
     * shortcut picker is filled, and either the first shortcut is applied or the legacy picker
     * receives the rate.
     */
    private fun bindRate(rate: Rate) {
        if (!rate.isOpen) {
            showErrorToast()
            removeFragment()
            return
        }

        arguments?.let {

            val isApplyingV3RatePickerStyle = it.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER")
            if (isApplyingV3RatePickerStyle) {
                showRatePickerV3(rate)
                return
            }
        }

        val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.extending_shortcut_picker)

        // A session without zone settings counts as non-commercial.
        shortcutPicker?.setShortcuts(rate.shortcuts, viewModel.session.value?.zone?.settings?.isCommercial ?: false)
        shortcutPicker?.setListener(object : ItemPicker.PickerItemCallback<Rate.Shortcut> {
            override fun onItemSelected(item: Rate.Shortcut) {
                val extendedBundle = EventParams.of(
                        "shortcut_description" to item.description,
                        "shortcut_label" to item.label,
                        "shortcut_name" to item.name,
                        "shortcut_duration" to item.duration.toString()
                )
                analytics.logEvent("extend_session_shortcut_pill", extendedBundle)
                viewModel.applyShortcut(item)

                // Picking a shortcut moves the legacy picker to the matching position unless the
                // rate is shortcuts-only, where the picker is hidden.
                if (!rate.isShortcutsOnly) {
                    val rateContainer = view?.findViewById<FrameLayout>(R.id.frame_rate_picker)
                    val ratePicker = rateContainer?.children?.firstOrNull() as? RatePicker
                    ratePicker?.scrollToShortcut(item.toPickerShortcut())
                }
            }

            override fun onSelectionCleared() {
            }
        })

        // Shortcuts-only rates hide the picker, select index 0 and apply shortcuts!![0], so they
        // need a non-null, non-empty shortcut list or this throws.
        if (rate.isShortcutsOnly) {
            container?.visibility = View.GONE
            shortcutPicker?.selectItem(0)
            viewModel.applyShortcut(rate.shortcuts!![0])
            setLayoutVisibility(false, View.VISIBLE, View.GONE)
        } else {
            // A failure in toPickerRate or setRateState shows service_error and closes the screen
            // instead of leaving a half-bound picker.
            try {
                val ratePicker = container?.children?.firstOrNull() as? RatePicker
                ratePicker?.setRateState(RateState(rate.toPickerRate(), null))
                container?.visibility = View.VISIBLE
                container?.alpha = 1f
                setLayoutVisibility(false, View.VISIBLE, View.GONE)
                viewModel.setQuote()
            } catch (e: Exception) {
                showMessage(R.string.service_error)
                removeFragment()
            }
        }
    }

    private fun showRatePickerV3(rate: Rate) {

        // For increments with values 30, 60 and 120, this builds the long array [30, 60, 120];
        // rate.increments!! throws when the rate has none.
        val arrayOfulong = rate.increments!!.rates.map { it.increment }.toLongArray()

        // The safe cast yields null when shortcuts is a non-ArrayList list or null.
        val shortcutArrayList = rate.shortcuts as? ArrayList<Rate.Shortcut>
        val ratePickerFragment = RatePickerV3Fragment.newInstance(
                rate.createdAt,
                rate.timezone!!,
                arrayOfulong,
                shortcutArrayList,
                viewModel.session.value?.zone?.settings?.isCommercial ?: false
        )

        // Without the V3 container the method returns before any fragment, layout change or
        // observer is set up.
        val fragmentContainer: ViewGroup = view?.findViewById<ViewGroup>(R.id.frame_rate_picker_v3_container) ?: return
        childFragmentManager.beginTransaction().apply {
            replace(fragmentContainer.id, ratePickerFragment, "RATE_PICKER_V3_FRAGMENT")
            commit()
        }

        setLayoutVisibility(false, View.VISIBLE, View.GONE)

        // Copies the increment chosen in the V3 picker into the view model
        ratePickerFragment.duration2.observe(this) {
            if (it != null) {
                // If duration2 emits 60, the rate item whose increment is 60 supplies the
                // duration, its freeMinutes and its fee. An emitted value with no matching
                // increment changes nothing.
                val rateRateItem = rate.increments!!.rates.firstOrNull { increment ->
                    increment.increment == it
                }
                if (rateRateItem != null) {
                    viewModel.setDuration(rateRateItem.increment)
                    viewModel.setSessionId(rateRateItem.freeMinutes)
                    viewModel.setParkingFee(rateRateItem.fee)
                }
            }
        }
    }

    /**
     * A call with (true, INVISIBLE, GONE) fades the scrim in and hides the title bar, buttons,
     * picker title and session info. A call with (false, VISIBLE, GONE) fades the scrim out and
     * shows everything except the session info.
     */
    private fun setLayoutVisibility(animateScrim: Boolean, titleBarOrButtonContainerVisibility: Int, pickerContainerVisibility: Int) {
        if (animateScrim)
            animateAlpha(1f)
        else
            animateAlpha(0f)

        titlebar.visibility = titleBarOrButtonContainerVisibility

        buttonsContainer.visibility = titleBarOrButtonContainerVisibility

        view?.findViewById<ConstraintLayout>(R.id.pickerTitleContainer)?.visibility = titleBarOrButtonContainerVisibility

        view?.findViewById<ConstraintLayout>(R.id.sessionInfoContainer)?.visibility = pickerContainerVisibility
    }

    companion object {

        /**
         * Both arguments are stored under the keys that onCreate, onCreateView, onViewCreated and
         * bindRate read.
         */
        fun newInstance(sessionId: Long, isApplyingV3RatePicker: Boolean) = AddTimeFragment().apply {
            arguments = Bundle().apply {
                putLong("KEY_SESSION_ID", sessionId)
                putBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER", isApplyingV3RatePicker)
            }
        }
    }
}
