/*
 * Lets the user edit an SMS phone number, its country and the receipts and reminders switches,
 * then saves them through the injected SmsSettingsViewModel. onCreate passes the session id and
 * any saved country and phone to the view model, and subscribes to the activity-scoped
 * SharedCountryViewModel for picked countries. onViewCreated wires the views and then observes the
 * view model's SmsScreenState stream, which onUiModel turns into field values, messages, progress
 * or closing. Phone-type accounts get a locked, read-only phone field. The binding exists only
 * between onCreateView and onDestroyView, so every binding!! access depends on that window.
 */
package account.sms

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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.binding.SmsPreferencesBinding
import extensions.addDisposable
import extensions.clicks
import app.format.getFlagDrawable
import app.views.ViewUtils
import io.parking.core.R
import io.parking.core.data.user.UserType
import io.parking.core.ui.widgets.PhoneNumberEditText
import ui.base.BaseController
import ui.countryselect.CountrySelectFragment
import ui.countryselect.SharedCountryViewModel
import javax.inject.Inject

class SmsSettingsFragment : BaseController() {

    companion object {
        /**
         * The id is stored under "KEY_SESSION_ID"; onCreate reads it back and hands it to
         * viewModel.setSessionId.
         */
        fun newInstance(sessionID: Long): SmsSettingsFragment {
            val fragment = SmsSettingsFragment()
            val args = Bundle()
            args.putLong("KEY_SESSION_ID", sessionID)
            fragment.arguments = args
            return fragment
        }
    }

    override val controllerName: String
        get() = "account_SMS_settings"

    private var settingsViewModel: SharedCountryViewModel? = null
    /**
     * Set only when both saved keys are present; otherwise null is passed to setRestoredState.
     */
    private var initialModel: SmsRestoredState? = null

    @Inject
    lateinit var viewModel: SmsSettingsViewModel
    private var binding: SmsPreferencesBinding? = null

    /**
     * Kept as one instance so stopObservingState can remove exactly the observer that observeState
     * added.
     */
    private val stateObserver = createStateObserver()
    private val countryObserver: Observer<String> = Observer { country -> updateCountry(country) }

    /**
     * This and the two functions below ignore their view and hasFocus arguments. They run on both
     * gaining and losing focus, and clear whatever focus is inside the root view, so the locked
     * controls cannot keep focus.
     */
    private fun clearFocusOfTabView(rootView: View, view: View, hasFocus: Boolean){
        rootView.clearFocus()
    }

    private fun clearFocusOfPhoneField(rootView: View, view: View, hasFocus: Boolean){
        rootView.clearFocus()
    }

    private fun clearFocusOfCountryButton(rootView: View, view: View, hasFocus: Boolean){
        rootView.clearFocus()
    }

    /**
     * An empty value clears the existing text rather than setting an empty string; any other value
     * replaces the text.
     */
    private fun showPhoneNumber(phone: String) {
        if (phone.isEmpty()) {
            val e: Editable? = binding!!.phoneNumberEditText.text
            e?.clear()
            return
        }
        binding!!.phoneNumberEditText.setText(phone)
    }

    /**
     * A null or empty ISO falls back to the view model's default country; otherwise that country's
     * flag is shown and the field's iso is set.
     */
    private fun updateCountry(userIso: String?) {
        if (userIso.isNullOrEmpty()) {
            showCurrentCountry()
        } else {
            showCountryFlag(userIso)
        }
    }

    private fun setupPhoneInput(binding: SmsPreferencesBinding) {
        val editTextPhone = binding.phoneNumberEditText
        val clearButton = binding.clearButton
        bindPhoneInput(editTextPhone)
        bindClearButton(clearButton, editTextPhone)
        bindSendButton(binding.btnConfirm, editTextPhone, binding.swReceipts, binding.swReminders)
    }

    /**
     * The default country is shown first, so a later SmsUiModel or RestoredState can overwrite it.
     * The country button loses its click listener because picking goes through
     * selectCountryLayout.
     */
    private fun setupViews(binding: SmsPreferencesBinding) {
        showCurrentCountry()
        clearClickListener(binding)
        bindCountryPicker(binding)
        setupPhoneInput(binding)
        bindCancelClick(binding.btnCancel)
        bindToggles()
    }

    private fun resetBackground() {
        // The background changes only while the fragment is attached to an activity.
        activity?.let {
            binding!!.phoneContainer.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun showLoading() {
        binding!!.progressBar.visibility = View.VISIBLE
    }

    private fun observeState() {
        // Bound to the view's lifecycle, so observation also ends when the view is destroyed, even
        // if popPreferencesFragment never removed it.
        viewModel.getStateEvents().observe(viewLifecycleOwner, stateObserver)
    }

    private fun stopObservingState() {
        viewModel.getStateEvents().removeObserver(stateObserver)
    }

    private fun showCountryFlag(userIso: String) {
        binding!!.phoneNumberEditText.iso = userIso
        // The field's iso is the value that bindCountryPicker passes to the picker and that
        // onSaveInstanceState saves.
        binding!!.countryButtonImage.setImageDrawable(getFlagDrawable(activity as Context, userIso))
    }

    /**
     * Also called by applyUserModel to reattach the listeners after it sets the switches from
     * code.
     */
    private fun bindToggles() {
        binding!!.swReceipts.setOnCheckedChangeListener { buttonView, isChecked ->
            trackReceiptsToggle(buttonView, isChecked)
        }

        binding!!.swReminders.setOnCheckedChangeListener { buttonView, isChecked ->
            trackRemindersToggle(buttonView, isChecked)
        }
    }

    /**
     * Only isChecked decides the event name; buttonView is not used.
     */
    private fun trackReceiptsToggle(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            analytics.logEvent("account_SMS_receipts_on")
        } else {
            analytics.logEvent("account_SMS_receipts_off")
        }
    }

    private fun trackRemindersToggle(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            analytics.logEvent("account_SMS_reminders_on")
        } else {
            analytics.logEvent("account_SMS_reminders_off")
        }
    }

    private fun bindClearButton(clearButton: ImageView, editTextPhone: PhoneNumberEditText) {
        clearButton.setOnClickListener { clearPhoneField(editTextPhone, it) }
    }

    private fun clearPhoneField(editTextPhone: PhoneNumberEditText, view: View) {
        val t: Editable? = editTextPhone.text
        t?.clear()
    }

    private fun bindSendButton(
        sendButton: View,
        editTextPhone: PhoneNumberEditText,
        receiptsSwitch: SwitchCompat,
        remindersSwitch: SwitchCompat
    ) {
        sendButton.setOnClickListener {
            submitPhone(editTextPhone, receiptsSwitch, remindersSwitch, it)
        }
    }

    private fun submitPhone(editTextPhone: PhoneNumberEditText, receiptsSwitch: SwitchCompat, remindersSwitch: SwitchCompat, it: View) {
        savePhoneSettings(editTextPhone, receiptsSwitch, remindersSwitch)
    }

    private fun bindCancelClick(cancelButton: View) {
        // The subscription is kept in disposables. Cancel closes the screen the same way a Close
        // state does.
        disposables.addDisposable(cancelButton.clicks().subscribe { popPreferencesFragment() })
    }

    private fun bindCountryPicker(binding: SmsPreferencesBinding) {
        val clickView: View = binding.selectCountryLayout
        // Each click adds a new CountrySelectFragment to R.id.container of the activity's manager,
        // tagged "COUNTRY_SELECTED_FRAGMENT", and passes it the field's current ISO.
        disposables.addDisposable(clickView.clicks().subscribe {
            val manager = activity?.supportFragmentManager
            manager?.let {
                val frag: Fragment = CountrySelectFragment.newInstance(binding.phoneNumberEditText.iso)
                val t: FragmentTransaction = it.beginTransaction()
                // add rather than replace keeps this fragment under the picker. addToBackStack
                // lets Back undo the add.
                t.add(R.id.container, frag, "COUNTRY_SELECTED_FRAGMENT")
                t.addToBackStack(null)
                t.commit()
            }
        })
    }

    private fun bindPhoneInput(text: PhoneNumberEditText) {
        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every change. For example, pressing the clear button empties the text and
            // switches the container to the highlight color, and typing any non-blank character
            // resets it to transparent.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrBlank()) {
                    showErrorBackground()
                } else {
                    resetBackground()
                }
            }
        })

        text.setOnFocusChangeListener { view, hasFocus ->
            onPhoneFocusChanged(view, hasFocus)
        }

        text.setOnClickListener { onPhoneClicked(it) }
    }

    /**
     * adjustSoftInput runs only when focus is gained, not when it is lost.
     */
    private fun onPhoneFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            this.adjustSoftInput()
        }
    }

    private fun onPhoneClicked(it: View) {
        this.adjustSoftInput()
    }

    // Reads the number with its country code first, then the national number, and saves both.
    private fun savePhoneSettings(editTextPhone: PhoneNumberEditText, receiptsSwitch: SwitchCompat, remindersSwitch: SwitchCompat) {
        // Nothing is saved when this runs. The save happens only when the field calls back with
        // the code-prefixed number and then with the national number. The full number stored is
        // prePreFix followed by phoneWithCode.
        editTextPhone.setOnPhoneWithCodeEntered { phoneWithCode ->
            editTextPhone.setOnNationalNumberEntered { nationalNumber ->
                val userSmsPreference = SmsPreferencesUpdate(nationalNumber,
                    editTextPhone.prePreFix + phoneWithCode,
                    receiptsSwitch.isChecked,
                    remindersSwitch.isChecked
                )

                // The switch states are read when the callback fires, not when the button was
                // clicked.
                this@SmsSettingsFragment.viewModel.saveSettings(userSmsPreference)
            }
        }
    }

    private fun createStateObserver(): Observer<SmsScreenState> = Observer { model ->
        onUiModel(model)
    }

    private fun onUiModel(model: SmsScreenState) {
        // States not listed here are ignored. Progress states only toggle the progress bar's
        // visibility.
        when (model) {
            is SmsUiModel -> applyUserModel(model)
            is RestoredState -> applyUserFromPhone(model)

            is PhoneNumRequiredError -> {
                showMessage(R.string.error_enter_phone_number)
            }

            is NetworkError -> {
                showGenericError()
            }

            is ShowProgress -> showLoading()
            is HideProgress -> hideProgress()
            is Close -> popPreferencesFragment()
        }
    }

    /**
     * Targets the clear button: it loses its listener and becomes INVISIBLE, so its layout space
     * is kept.
     */
    private fun hideSendButton() {
        binding!!.clearButton.setOnClickListener(null)
        binding!!.clearButton.visibility = View.INVISIBLE
    }

    private fun showErrorBackground() {
        activity?.let { a ->
            binding!!.phoneContainer.setBackgroundColor(ContextCompat.getColor(a, R.color.dc_hovered_dashboard_background_color))
        }
    }

    private fun hideProgress() {
        binding!!.progressBar.visibility = View.INVISIBLE
    }

    /**
     * Removes only the fragment tagged "SMS_PREFERENCES_FRAGMENT" from the manager that holds it
     * (the sessions tab's). If the tag is missing or the fragment is not added, nothing is removed
     * and state stays observed. Also runs from onPause, so leaving the screen removes it.
     */
    private fun popPreferencesFragment() {
        // parentFragmentManager throws when the fragment is not associated with a manager, so
        // isAdded is checked first.
        val manager = if (isAdded) parentFragmentManager else null
        val frag = manager?.findFragmentByTag("SMS_PREFERENCES_FRAGMENT")
        if (manager != null && frag != null) {
            val t = manager.beginTransaction()
            t.remove(frag)
            t.commit()
            stopObservingState()
        }
    }

    /**
     * Only the button's own listener is removed; selectCountryLayout still opens the picker.
     */
    private fun clearClickListener(binding: SmsPreferencesBinding) {
        binding.countryButton.setOnClickListener(null)
    }

    /**
     * Unlike applyUserModel, this leaves the receipts and reminders switches as they are.
     */
    private fun applyUserFromPhone(restoredState: RestoredState) {
        if (restoredState.userType == UserType.PHONE) {
            configurePhoneEditor()
        }
        val userIso = restoredState.countryIso
        updateCountry(userIso)
        val phone = restoredState.phone
        showPhoneNumber(phone)
    }

    private fun applyUserModel(model: SmsUiModel) {
        // Phone accounts are locked before the country and number are filled in.
        if (model.userType == UserType.PHONE) {
            configurePhoneEditor()
        }
        val userIso = model.userIso
        updateCountry(userIso)
        val phone = model.mobileNationalNumber
        showPhoneNumber(phone)
        // The listeners from bindToggles are detached while the model's values are set, so loading
        // a model logs no on/off analytics events.
        binding!!.swReceipts.setOnCheckedChangeListener(null)
        binding!!.swReminders.setOnCheckedChangeListener(null)
        binding!!.swReceipts.isChecked = model.smsReceiptsEnabled
        binding!!.swReminders.isChecked = model.smsRemindersEnabled
        bindToggles()
    }

    private fun showCurrentCountry() {
        // The default country also seeds the field's iso, which the picker and onSaveInstanceState
        // later read.
        viewModel.defaultCountry
            .let { showCountryFlag(it) }
    }

    // Locks the phone field and the country picker for phone-based accounts.
    private fun configurePhoneEditor() {
        // The focus listeners below capture this root view, so nothing is locked when there is no
        // view.
        val rootView: View? = view
        rootView ?: return

        TextViewCompat.setTextAppearance(binding!!.phoneNumberEditText,
            R.style.TextAppearance_DashboardFragments_PhoneScreen)
        ViewUtils.disableTint(binding!!.countryButtonImage)
        // From API 26 the int focusable property is used. Older versions instead turn off
        // touch-mode focus on the flag image and the phone field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding!!.tabView.focusable = View.NOT_FOCUSABLE
            binding!!.selectCountryLayout.focusable = View.NOT_FOCUSABLE
        } else {
            binding!!.countryButtonImage.isFocusableInTouchMode = false
            binding!!.phoneNumberEditText.isFocusableInTouchMode = false
        }

        binding!!.tabView.setOnFocusChangeListener { view, hasFocus -> clearFocusOfTabView(rootView, view, hasFocus) }
        binding!!.phoneNumberEditText.setOnFocusChangeListener { view, hasFocus -> clearFocusOfPhoneField(rootView, view, hasFocus) }
        binding!!.countryButtonImage.setOnFocusChangeListener { view, hasFocus -> clearFocusOfCountryButton(rootView, view, hasFocus) }

        // Turns off the country picker's click target, so bindCountryPicker's subscription no
        // longer fires from taps.
        binding!!.selectCountryLayout.isClickable = false
        binding!!.selectCountryLayout.isFocusable = false
        hideSendButton()

        binding!!.phoneNumberEditText.isEnabled = false

        // On older versions this is the only place where tabView's touch-mode focus is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding!!.tabView.focusable = View.NOT_FOCUSABLE
        } else {
            binding!!.tabView.isFocusableInTouchMode = false
        }

        // Clears the hint shown by the now read-only field.
        binding!!.phoneNumberEditText.customHint = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment was built with newInstance. getLong returns 0 if
        // the key is absent.
        if (arguments != null) {
            val sessionId = requireArguments().getLong("KEY_SESSION_ID")
            viewModel.setSessionId(sessionId)
        }
        val iso = savedInstanceState?.getString("KEY_COUNTRY_ISO")
        val phone = savedInstanceState?.getString("KEY_PHONE")
        // Both keys must be present. onSaveInstanceState writes both, but a null iso is read back
        // as null and prevents a restore.
        if (iso != null && phone != null) initialModel = SmsRestoredState(iso, phone)
        viewModel.setRestoredState(initialModel)
        val activity = activity
        if (activity != null) {
            // The provider is scoped to the activity, so every fragment of that activity gets the
            // same SharedCountryViewModel.
            settingsViewModel = ViewModelProvider(activity)
                .get<SharedCountryViewModel>(SharedCountryViewModel::class.java)
            settingsViewModel?.let { viewModel ->
                viewModel.getSelectedCountryLive().observe(this@SmsSettingsFragment, countryObserver)
                // Returning here skips the throw below, so reaching it means there was no activity
                // or no view model.
                return
            }
        }
        throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = SmsPreferencesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view be released; any binding!! after this point throws.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Every pause also removes the fragment tagged "SMS_PREFERENCES_FRAGMENT" and stops state
        // observation.
        popPreferencesFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both values come from the live field, so the saved ISO and text are whatever is
        // displayed at that moment.
        val userIso = binding!!.phoneNumberEditText.iso
        val phone = binding!!.phoneNumberEditText.text.toString()
        outState.putString("KEY_COUNTRY_ISO", userIso)
        outState.putString("KEY_PHONE", phone)
    }

    override fun onViewCreated(rootView: View, b: Bundle?) {
        super.onViewCreated(rootView, b)
        // Views are wired before state is observed. The first SmsUiModel can then detach and
        // reattach the switch listeners, and find the phone field ready to lock.
        setupViews(binding!!)
        observeState()
        adjustSoftInput()
    }
}
