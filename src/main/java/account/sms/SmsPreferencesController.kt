/*
 * Shows and edits the SMS phone number and the receipt and reminder switches, and sends the
 * changes to the injected view model. Views are wired in onViewCreated, and each SmsScreenState
 * that viewModel.stateEvents emits is passed through modelObserver to a matching render method.
 * User input returns to the view model through submitForm, which calls saveSettings. The country
 * code and phone text saved in onSaveState return through onRestoreState as initialInput, and
 * onStart passes it to the view model. Country picks return through onCountrySelected, and users
 * of type PHONE get a read-only number field.
 */
package account.sms

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.format.getFlagDrawable
import extensions.disable
import io.parking.core.R
import io.parking.core.data.user.UserType
import io.parking.core.databinding.ViewSmsPreferencesBinding
import io.parking.core.ui.widgets.PhoneNumberEditText
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import reactive.addTo
import reactive.throttleClicks
import tracking.Analytics
import ui.base.BaseFragment
import ui.countryselect.CountrySelectController

class SmsPreferencesController(args: Bundle) : BaseFragment(args), CountrySelectController.CountrySelectedListener {

    companion object {
        /**
         * Stores the id under "sessionId", the same key onStart reads, so the two strings must
         * stay equal.
         */
        fun newInstance(sessionId: Long): SmsPreferencesController {
            return SmsPreferencesController(
                Bundle().apply {
                    putLong("sessionId", sessionId)
                }
            )
        }
    }

    @Inject
    lateinit var viewModel: SmsPreferencesViewModel

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Stays null unless a saved bundle held both a country code and a phone string.
     */
    private var initialInput: SmsRestoredState? = null

    override val screenName: String? = "account_SMS_settings"

    private val smsPreferencesBinding by viewBinding(ViewSmsPreferencesBinding::bind)
    /**
     * Built once so that stopObservingModel can remove this exact instance; a new lambda there
     * would not match the registered observer.
     */
    private val modelObserver: Observer<SmsScreenState> = createModelObserver()

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onStart() {
        super.onStart()
        Analytics.register(this)
        // Read again on every start; a bundle without the key gives 0 from getLong.
        viewModel.sessionId = args.getLong("sessionId")
        viewModel.restoredState = initialInput
    }

    override fun onViewCreated(view: android.view.View) {
        super.onViewCreated(view)
        // The default country and the listeners are set before observing, so any state the model
        // emits later overwrites the default.
        initViews()
        observeModel()
        showKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): android.view.View {
        return inflater.inflate(R.layout.sms_preferences, container, false)
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        val iso = savedInstanceState.getString("countryIso")
        val phone = savedInstanceState.getString("phone")
        // Both values are needed; if either is missing, initialInput keeps its previous value.
        if (iso != null && phone != null) {
            initialInput = SmsRestoredState(iso, phone)
        }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // An empty field is saved as an empty string, which still passes the null check on
        // restore.
        val iso = smsPreferencesBinding.phoneNumberEditText.iso
        val phone = smsPreferencesBinding.phoneNumberEditText.text.toString()
        outState.putString("countryIso", iso)
        outState.putString("phone", phone)
    }

    override fun onCountrySelected(isoCountryCode: String?) {
        // A null pick keeps the current country, while an empty string goes on to applyCountry and
        // selects the default.
        isoCountryCode?.let { applyCountry(it) }
    }

    private fun applyCountry(iso: String?) {
        // Both null and "" fall back to viewModel.defaultCountry, so a RestoredState with
        // countryIso "" shows the default flag.
        if (iso.isNullOrEmpty()) {
            showDefaultCountry()
        } else {
            showCountry(iso)
        }
    }

    private fun initViews() {
        showDefaultCountry()
        // Removes any click listener from countryButton, so the picker opens only through
        // selectCountryLayout.
        clearCountryClick(smsPreferencesBinding)
        setupCountryPicker(smsPreferencesBinding)
        setupViews(smsPreferencesBinding)
        setupCancelButton(smsPreferencesBinding.btnCancel)
        setToggleListeners()
    }

    private fun showCountry(iso: String) {
        smsPreferencesBinding.phoneNumberEditText.iso = iso
        smsPreferencesBinding.countryButtonImage.setImageDrawable((activity as Context).getFlagDrawable(iso))
    }

    private fun clearCountryClick(views: ViewSmsPreferencesBinding) {
        views.countryButton.setOnClickListener(null)
    }

    private fun setupViews(views: ViewSmsPreferencesBinding) {
        val phoneNumberEditText = views.phoneNumberEditText
        val clearButton = views.clearButton

        setupPhoneField(phoneNumberEditText)
        setupClearButton(clearButton, phoneNumberEditText)
        setupSubmitButton(views.btnConfirm, phoneNumberEditText, views.swReceipts, views.swReminders)
    }

    private fun setupCountryPicker(views: ViewSmsPreferencesBinding) {
        // Clicks are throttled and the subscription is kept in compositeDisposable. The current
        // iso is passed along with this fragment as the listener, and the pick returns through
        // onCountrySelected.
        compositeDisposable.addTo(
            views.selectCountryLayout
                .throttleClicks()
                .subscribe { mainNavigationEventHandler.showCountrySelect(router, this, views.phoneNumberEditText.iso) }
        )
    }

    private fun setupClearButton(view: ImageView, editTextPhone: PhoneNumberEditText) {
        view.setOnClickListener { clearPhoneText(editTextPhone, it) }
    }

    private fun setupPhoneField(txtPhone: PhoneNumberEditText) {
        txtPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty or whitespace-only text turns the background light gray, and any other
                // text makes it transparent again.
                if (s.isNullOrBlank()) {
                    highlightBackground()
                } else {
                    clearBackground()
                }
            }
        })

        txtPhone.setOnFocusChangeListener { v, hasFocus ->
            onPhoneFocusChanged(v, hasFocus)
        }

        txtPhone.setOnClickListener { onPhoneClicked(it) }
    }

    private fun onPhoneFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            showKeyboard()
        }
    }

    private fun onPhoneClicked(view: View) {
        showKeyboard()
    }

    private fun showDefaultCountry() {
        showCountry(viewModel.defaultCountry)
    }

    private fun highlightBackground() {
        // Does nothing while the fragment has no activity to resolve the color from.
        activity?.let {

            val error = ContextCompat.getColor(it, R.color.light_gray)

            smsPreferencesBinding.background.setBackgroundColor(error)
        }
    }

    private fun clearBackground() {
        activity?.let {
            smsPreferencesBinding.background.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun clearPhoneText(editTextPhone: PhoneNumberEditText, view: View) {
        // Clearing fires onTextChanged with empty text, which switches on the gray background.
        editTextPhone.text?.clear()
    }

    private fun setupSubmitButton(view: View, phone: PhoneNumberEditText, swReceipts: SwitchCompat, swReminders: SwitchCompat) {
        view.setOnClickListener { submitForm(phone, swReceipts, swReminders) }
    }

    private fun setupCancelButton(view: View) {
        // Uses throttled clicks, like the country picker, so a quick double tap should not pop the
        // screen twice.
        compositeDisposable.addTo(
            view.throttleClicks()
                .subscribe { finishFlow() }
        )
    }

    private fun finishFlow() {
        // Removing the observer after popping keeps further state events, such as a late Close,
        // from reaching a screen that is gone.
        popScreen()
        stopObservingModel()
    }

    private fun setToggleListeners() {
        // applyLoadedState detaches these while it sets isChecked, so only user taps fire them.
        smsPreferencesBinding.swReceipts.setOnCheckedChangeListener { button, isChecked -> onReceiptsToggled(button, isChecked) }
        smsPreferencesBinding.swReminders.setOnCheckedChangeListener { button, isChecked -> onRemindersToggled(button, isChecked) }
    }


    private fun onReceiptsToggled(compoundButton: CompoundButton, enabled: Boolean) {
        // Sends one event per toggle, named by the new checked state.
        analyticsTracker.trackEvent(
                if (enabled) "account_SMS_receipts_on"
                else "account_SMS_receipts_off"
        )
    }

    private fun onRemindersToggled(compoundButton: CompoundButton, enabled: Boolean) {
        analyticsTracker.trackEvent(
                if (enabled) "account_SMS_reminders_on"
                else "account_SMS_reminders_off"
        )
    }

    private fun observeModel() {
        viewModel.stateEvents.observe(this, modelObserver)
    }

    private fun stopObservingModel() {
        viewModel.stateEvents.removeObserver(modelObserver)
    }

    /**
     * A tap does not save at once; it registers a callback for the full number. Only when that
     * callback fires is the national-number callback registered, and saveSettings runs only after
     * both have fired. The international number is prePreFix followed by phoneWithCode, and the
     * switch states are read when the inner callback runs, not when the button is tapped.
     */
    private fun submitForm(txtPhone: PhoneNumberEditText, swReceipts: SwitchCompat, swReminders: SwitchCompat) {
        // The full number with country code arrives first, the national part is requested afterwards
        txtPhone.setOnPhoneChanged { phoneWithCode ->
            txtPhone.setOnPhoneNationalChanged { phoneNational ->

                val update = SmsPreferencesUpdate(
                        phone = phoneNational,
                        fullPhoneNumberIntl = txtPhone.prePreFix + phoneWithCode,
                        confirmReceipt = swReceipts.isChecked,
                        confirmReminder = swReminders.isChecked
                )
                viewModel.saveSettings(update)
            }
        }

    }

    private fun createModelObserver(): Observer<SmsScreenState> {
        // Maps each state variant to a single UI action; a missing phone number shows the
        // please_enter_your_phone_number string.
        return Observer { model: SmsScreenState ->
            when (model) {

                is SmsUiModel -> applyLoadedState(model)
                is RestoredState -> applyPhoneState(model)
                is PhoneNumRequiredError -> showError(R.string.please_enter_your_phone_number)
                is NetworkError -> showNetworkError()
                is ShowProgress -> showLoading()
                is HideProgress -> hideLoading()
                is Close -> finishFlow()
            }
        }
    }

    private fun applyPhoneState(model: RestoredState) {
        // Read-only mode is applied before the country and text are filled in, so PHONE users
        // never get an editable field.
        if (model.userType === UserType.PHONE) {
            configureReadOnlyMode()
        }
        applyCountry(model.countryIso)
        setPhoneText(model.phone)
    }

    private fun applyLoadedState(model: SmsUiModel) {
        if (model.userType === UserType.PHONE) {
            configureReadOnlyMode()
        }
        applyCountry(model.userIso)

        // An empty national number clears the field, which also brings back the gray background
        // through the text watcher.
        setPhoneText(model.mobileNationalNumber)

        smsPreferencesBinding.swReceipts.setOnCheckedChangeListener(null)
        smsPreferencesBinding.swReminders.setOnCheckedChangeListener(null)
        smsPreferencesBinding.swReceipts.isChecked = model.smsReceiptsEnabled
        smsPreferencesBinding.swReminders.isChecked = model.smsRemindersEnabled
        // Listeners are attached again only after both switches hold the loaded values.
        setToggleListeners()
    }

    private fun setPhoneText(phone: String) {
        // Empty input clears the current text instead of replacing it, and both paths trigger the
        // text watcher.
        if (phone.isEmpty()) {
            smsPreferencesBinding.phoneNumberEditText.text?.clear()
        } else {
            smsPreferencesBinding.phoneNumberEditText.setText(phone)
        }
    }

    private fun configureReadOnlyMode() {
        // Returns without changes if the fragment has no view; otherwise that root view is
        // captured for the focus listeners below.
        val view = view ?: return

        with(smsPreferencesBinding) {

            TextViewCompat.setTextAppearance(phoneNumberEditText, R.style.OverpayLightTextView)
            countryButtonImage.disable()


            // From API 26 the int focusable property is set on the country views; older versions
            // turn off touch-mode focus on the flag image and the phone field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                countryName.focusable = View.NOT_FOCUSABLE
                selectCountryLayout.focusable = View.NOT_FOCUSABLE
            } else {
                countryButtonImage.isFocusableInTouchMode = false
                phoneNumberEditText.isFocusableInTouchMode = false
            }

            // Any focus change on these views calls clearFocus on the root view, which drops focus
            // at once.
            countryName.setOnFocusChangeListener { v, _ -> view.clearFocus() }
            phoneNumberEditText.setOnFocusChangeListener { v, _ -> view.clearFocus() }
            countryButtonImage.setOnFocusChangeListener { v, _ -> view.clearFocus() }

            selectCountryLayout.isClickable = false
            selectCountryLayout.isFocusable = false


            // The clear button is unwired as well as hidden, so the read-only number cannot be
            // erased.
            hideClearButton()

            phoneNumberEditText.setEnabled(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                countryName.focusable = View.NOT_FOCUSABLE
            } else {
                countryName.isFocusableInTouchMode = false
            }

            // An empty hint leaves no placeholder text in the disabled field.
            phoneNumberEditText.customHint = ""

        }
    }

    private fun hideClearButton() {
        smsPreferencesBinding.clearButton.setOnClickListener(null)
        // INVISIBLE keeps the button's layout space, so nearby views do not move.
        smsPreferencesBinding.clearButton.visibility = View.INVISIBLE
    }

    private fun showLoading() {
        // Switched on and off by the ShowProgress and HideProgress states.
        smsPreferencesBinding.progress.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        smsPreferencesBinding.progress.visibility = View.INVISIBLE
    }
}
