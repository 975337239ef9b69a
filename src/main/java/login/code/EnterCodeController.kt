package login.code

import analytics.Analytics
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import app.format.OptionsBottomSheet
import app.format.OptionsViewModel
import app.format.isLandscape
import extensions.clicks
import extensions.hideKeyboard
import extensions.onTextChanged
import extensions.plusAssign
import extensions.showKeyboard
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.databinding.ViewEnterCodeBinding
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import logging.Logger
import login.code.PhoneVerificationViewModel.ConfirmationResult
import navigation.NavigationEventHandler
import pin.PinViewModel
import snackbar.SnackbarBuilder
import snackbar.SnackbarMessage
import ui.base.BaseFragment

/**
 * Supplies UI and interaction for input of auth code
 *
 **/

class EnterCodeController(args: Bundle) : BaseFragment(args) {

    /**
     * Bound through the viewBinding delegate to the view inflated in onCreateView. Every handler
     * below reads its views from here, and so does the SMS receiver.
     */
    val enterCodeBinding: ViewEnterCodeBinding by viewBinding(ViewEnterCodeBinding::bind)

    /**
     * Returned by the screenName override. Nothing shown here reassigns it.
     */
    private var loginScreenName = "login_code_entry"

    /**
     * Assigned in startSmsRetriever, which runs from onCreated. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var smsClient: SmsRetrieverClient

    /*
     * Receives SMS messages forwarded via local broadcast under the extra "INTENT_EXTRA_SMS_MESSAGE"
     * and takes the first numeric code of 3 to 6 digits as the one-time passcode.
     */
    private var smsReceiver = object : BroadcastReceiver() {
        // A null intent is ignored. A missing extra becomes the string "null" through toString,
        // which has no digits, so no code is set.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // Extracting the OTP
                val message = intent.getStringExtra("INTENT_EXTRA_SMS_MESSAGE").toString()
                // The regex is greedy and has no word boundaries. "Your code is 48213." yields
                // 48213, but a run like "12345678" yields its first six digits, 123456. A
                // two-digit number alone never matches.
                val regex = "(\\d{3,6})".toRegex()
                // Group 1 spans the whole match, so this equals the first digit run found. It is
                // null when the message has no run of three or more digits.
                val code = regex.find(message)?.groupValues?.get(1)
                if (code != null) {
                    enterCodeBinding.pinInput.setCode(code)
                }
            }
        }
    }

    /**
     * Field injection must have run before onCreated, which is the first place this is used.
     */
    @Inject
    lateinit var navigationEventHandler: NavigationEventHandler

    /**
     * Must be configured by onCreated before onViewCreated reads method, credential or
     * countryCode.
     */
    @Inject
    lateinit var viewModel: PhoneVerificationViewModel
    /**
     * Scoped to the activity rather than this controller. Its selection LiveData is shared with
     * anything else that gets OptionsViewModel from the same activity.
     */
    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel
    /**
     * Set to true when the sheet is shown and to false when it is dismissed. onViewCreated reopens
     * the sheet while this is true, so a rebuilt view brings it back.
     */
    private var optionsSheetShown = false

    /**
     * onOptionSelected compares the selected Int with these same string resource ids. Each id
     * added here therefore needs a matching branch there.
     */
    private val phoneOptions = arrayListOf(
        OptionsBottomSheet.Option(
            R.drawable.ic_email,
            R.string.text_code_again
        ),
        OptionsBottomSheet.Option(R.drawable.ic_edit, R.string.change_phone),
        OptionsBottomSheet.Option(R.drawable.ic_phone, R.string.call_me)
    )

    /**
     * The email list has no call option, so call_me can only be chosen under the phone method.
     */
    private val emailOptions = arrayListOf(
        OptionsBottomSheet.Option(
            R.drawable.ic_email,
            R.string.email_code_again
        ),
        OptionsBottomSheet.Option(R.drawable.ic_edit, R.string.change_email)
    )

    override val screenName: String get() = loginScreenName

    /**
     * Reads the keys written by newInstance. A missing or mistyped authMethod makes the cast
     * throw, and a missing value throws IllegalArgumentException. iso may be null.
     */
    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
        val method = args.getSerializable("authMethod") as AuthService.Method
        val value = args.getString("value") ?: throw IllegalArgumentException("Value should not be null")
        viewModel.configure(method, value, args.getString("iso"))

        // Requires the activity to be a FragmentActivity, or the cast throws.
        bottomSheetOptionsListViewModel = ViewModelProvider(activity as FragmentActivity).get(OptionsViewModel::class.java)

        // Runs once per controller creation, not once per view, so the receiver stays registered
        // across view rebuilds.
        startSmsRetriever()
    }

    /**
     * The receiver is registered only if the retriever starts. The code is then filled only when
     * some component rebroadcasts the SMS locally with action "INTENT_ACTION_SMS_AUTOFILL". On
     * failure the error is just logged, and manual entry still works.
     */
    private fun startSmsRetriever(){
        smsClient = SmsRetriever.getClient(activity as FragmentActivity)
        smsClient.startSmsRetriever().run {
            addOnSuccessListener {
                // SMS retriever started successfully
                val intentFilter: IntentFilter = IntentFilter("INTENT_ACTION_SMS_AUTOFILL")
                LocalBroadcastManager.getInstance(activity as Context).registerReceiver(smsReceiver, intentFilter)
            }
            addOnFailureListener {
                // Failed to start retriever, inspect Exception for more details
                Logger.d(it.toString())
            }
        }
    }


    /**
     * attachToRoot is false. The view is returned so the binding delegate can bind to it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_enter_code, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        setupToolbar(enterCodeBinding.toolbar)

        enterCodeBinding.descriptionText.text = activity?.getString(R.string.enter_code_description, formattedValue())
        // Any method other than EMAIL gets the SMS label.
        enterCodeBinding.mfaButton.text = activity?.getString(R.string.mfa_button_text, if (viewModel.method == AuthService.Method.EMAIL) activity?.getString(R.string.email) else activity?.getString(R.string.sms))
        disposables += enterCodeBinding.mfaButton.clicks()
            .subscribe { showNoCodeSheet() }

        // Each code change goes to the view model, which drives the valid LiveData observed next.
        disposables += enterCodeBinding.pinInput.codeChanges()
            .subscribe { code -> viewModel.onInputChanged(code) }

        // When valid turns true, resendTriggerObserver submits, so a complete code is sent without
        // pressing the button.
        viewModel.valid.reObserve(this, resendTriggerObserver)

        disposables += enterCodeBinding.submitButton.button?.clicks()
            ?.subscribe { observeAccountState() }
        viewModel.loading.reObserve(this) { handleLoading(it) }
        enterCodeBinding.submitButton.setButtonText(activity?.getString(R.string.submit_button))
        viewModel.error.reObserve(this, credentialErrorObserver)

        bottomSheetOptionsListViewModel.selection.observe(this, optionSelectedObserver)

        // Only IME_ACTION_DONE is consumed, and it submits. See onEditorAction.
        enterCodeBinding.editPinHidden.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener onEditorAction(view, actionId)
        }

        setupPinInput()
        // Restores the sheet after the view is recreated.
        if (optionsSheetShown) showNoCodeSheet()
    }

    /**
     * The hidden EditText takes the keyboard input and pinInput mirrors it. The keyboard opens
     * automatically only when the context is not landscape, including when the context is null.
     * The cursor is moved to the end so new digits append. The mirror is synced once, then kept in
     * step by the listener: blank text clears it, and any other text is copied.
     */
    private fun setupPinInput() {
        enterCodeBinding.editPinHidden.inputType = InputType.TYPE_CLASS_NUMBER
        if (view?.context?.isLandscape() != true) {
            enterCodeBinding.editPinHidden.showKeyboard()
        }
        if (enterCodeBinding.editPinHidden.text != null) {
            enterCodeBinding.editPinHidden.setSelection(enterCodeBinding.editPinHidden.text.length)
        }
        enterCodeBinding.pinInput.setCode(enterCodeBinding.editPinHidden.text.toString())

        enterCodeBinding.editPinHidden.onTextChanged { s, _, _, _ ->
            if (s.isNullOrBlank()) {
                enterCodeBinding.pinInput.clear()
            } else {
                enterCodeBinding.pinInput.setCode(s.toString())
            }
        }
    }

    /**
     * Detaches the listeners set on editPinHidden before the base class tears down the view.
     */
    override fun onDestroyView(view: View) {
        enterCodeBinding.editPinHidden.onFocusChangeListener = null
        enterCodeBinding.editPinHidden.setOnEditorActionListener(null)
        super.onDestroyView(view)
    }

    /**
     * Skipped when activity is null. LocalBroadcastManager ignores a receiver it doesn't hold, so
     * this call has no effect if the retriever never started.
     */
    override fun onDestroy() {
        //Unregister receiver
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(smsReceiver) }
        super.onDestroy()
    }

    /**
     * Any method other than EMAIL logs login_no_sms. Any method other than PHONE or EMAIL falls
     * back to the phone options. The dismiss listener is attached after show.
     */
    private fun showNoCodeSheet() {
        if (viewModel.method == AuthService.Method.EMAIL) {
            analytics().logEvent("login_no_email")
        } else {
            analytics().logEvent("login_no_sms")
        }
        val options = when (viewModel.method) {
            AuthService.Method.PHONE -> phoneOptions
            AuthService.Method.EMAIL -> emailOptions
            else -> phoneOptions
        }
        val sheet = OptionsBottomSheet.newInstance(options)
        sheet.show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
        sheet.setOnDismissListener { optionsSheetShown = false }
        optionsSheetShown = true
    }

    /**
     * Both change options go back to credential entry. Ids without a branch are ignored.
     */
    private fun onOptionSelected(optionId: Int) {
        when (optionId) {
            R.string.text_code_again -> {
                analytics().logEvent("login_resend_sms")
                observeResend()
            }
            R.string.email_code_again -> {
                analytics().logEvent("login_resend_email")
                observeResend()
            }
            R.string.change_phone -> {
                analytics().logEvent("login_change_phone")
                navigationEventHandler.goToCredentialEntry(router)
            }
            R.string.change_email -> {
                analytics().logEvent("login_change_email")
                navigationEventHandler.goToCredentialEntry(router)
            }
            R.string.call_me -> {
                analytics().logEvent("login_call_me")
                observeCallMe()
            }
            else -> {}
        }
    }

    // Submits the code as soon as the input becomes valid
    private val resendTriggerObserver = Observer<Boolean> { if (it) observeAccountState() }

    /**
     * A null error hides the message and clears the pin error state.
     */
    private val credentialErrorObserver = Observer<CredentialException?> { handleCredentialError(it) }

    /**
     * Kept as a field so each reObserve call receives the same observer instance.
     */
    private val resendStatusObserver = Observer<Status> { handleResendStatus(it) }

    private val callMeStatusObserver = Observer<Status> { handleCallMeStatus(it) }

    private val optionSelectedObserver = Observer<Int> { onOptionSelected(it) }

    /**
     * Returning true consumes DONE. The keyboard is hidden only in landscape, so in portrait it
     * stays open for another try.
     */
    private fun onEditorAction(view: View, actionId: Int): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                observeAccountState()
                if (view.context.isLandscape()) {
                    view.hideKeyboard(activity as Context)
                }
                return true
            }
        }
        return false
    }

    /**
     * Each resend observes the fresh LiveData returned by requestCode.
     */
    private fun observeResend() {
        viewModel.requestCode().reObserve(this, resendStatusObserver)
    }

    /**
     * SUCCESS shows a snackbar with the formatted credential, and ERROR shows the connection
     * error. Any other status is ignored.
     */
    private fun handleResendStatus(status: Status) {
        when (status) {
            Status.SUCCESS -> {
                // Falls back to an empty string without an activity, though the snackbar below is
                // then skipped too.
                val m = SnackbarMessage.fromText(activity?.getString(R.string.code_sent_message, formattedValue())?: "")
                activity
                    ?.let { SnackbarBuilder(it) }
                    ?.message(m)
                    ?.show()
            }
            Status.ERROR -> showError(R.string.connection_error_title)
            else -> {}
        }
    }

    /**
     * Same pattern as observeResend, but requests a voice call.
     */
    private fun observeCallMe() {
        viewModel.requestVoiceCode().reObserve(this, callMeStatusObserver)
    }

    /**
     * Mirrors handleResendStatus, with the call_me message on success.
     */
    private fun handleCallMeStatus(status: Status) {
        when (status) {
            Status.SUCCESS -> {
                val m = SnackbarMessage.fromText(activity?.getString(R.string.call_me_message, formattedValue())?: "")
                activity
                    ?.let { SnackbarBuilder(it) }
                    ?.message(m)
                    ?.show()
            }
            Status.ERROR -> showError(R.string.connection_error_title)
            else -> {}
        }
    }
    /**
     * Reached from three places: the valid observer, the submit button and the Done key. Each call
     * observes a new confirmCredential LiveData. A null result is skipped. NEW opens PIN creation,
     * and EXISTING opens PIN entry with isExisting set. Both pass the result token along.
     */
    private fun observeAccountState() {
        viewModel.confirmCredential().observe(this) { result: ConfirmationResult? ->
            result ?: return@observe
                when (result.type) {
                ConfirmationResult.ConfirmationType.NEW -> {
                    navigationEventHandler.navigateToPin(router, viewModel.method, viewModel.credential, result.token, mode = PinViewModel.PinMode.Create)
                }
                ConfirmationResult.ConfirmationType.EXISTING -> {
                    navigationEventHandler.navigateToPin(router, viewModel.method, viewModel.credential, result.token, isExisting = true, mode = PinViewModel.PinMode.Enter)
                }
                // The error observer shows what went wrong.
                ConfirmationResult.ConfirmationType.ERROR -> {}
            }
        }
    }

    /**
     * A null loading value counts as not loading.
     */
    private fun handleLoading(isLoading: Boolean?) {
        enterCodeBinding.submitButton.setLoading(isLoading ?: false)
    }

    /**
     * Both wrong and invalid input clear the two inputs so the user starts over. An unknown error
     * keeps the typed code. Every error case marks pinInput as errored.
     */
    private fun handleCredentialError(throwable: CredentialException?) {
        when (throwable) {
            is WrongCredentialException -> {
                analytics().logEvent("login_incorrect_code", null)
                activity?.getString(R.string.code_input_incorrect_message)?.let {
                    enterCodeBinding.errorText.text = it
                    enterCodeBinding.errorText.visibility = View.VISIBLE
                    enterCodeBinding.errorText.announceForAccessibility(it)
                }

                enterCodeBinding.pinInput.clear()
                enterCodeBinding.editPinHidden.text?.clear()
                enterCodeBinding.pinInput.setError(true)
            }
            is InvalidInputException -> {
                // The outer getString only checks that activity exists. The message actually shown
                // depends on desiredLength. Example: desiredLength 6 gives the info text with 6
                // filled in, while 4 gives code_input_invalid_message.
                activity?.getString(R.string.host_rail_code_input_info_text, throwable.desiredLength)?.let {
                    if (throwable.desiredLength==6 ){
                        enterCodeBinding.errorText.text = activity?.getString(R.string.host_rail_code_input_info_text, throwable.desiredLength)
                    }else{
                        enterCodeBinding.errorText.text = activity?.getString(R.string.code_input_invalid_message)
                    }
                    enterCodeBinding.errorText.visibility = View.VISIBLE
                    enterCodeBinding.errorText.announceForAccessibility(enterCodeBinding.errorText.text)
                }

                enterCodeBinding.pinInput.clear()
                enterCodeBinding.editPinHidden.text?.clear()
                enterCodeBinding.pinInput.setError(true)
            }
            is UnknownErrorException -> {
                activity?.getString(R.string.error_message)?.let {
                    enterCodeBinding.errorText.text = it
                    enterCodeBinding.errorText.visibility = View.VISIBLE
                    enterCodeBinding.errorText.announceForAccessibility(it)
                }

                enterCodeBinding.pinInput.setError(true)
            }
            null -> {
                enterCodeBinding.errorText.visibility = View.GONE
                enterCodeBinding.pinInput.setError(false)
            }
        }
    }

    /**
     * Only a phone credential with a country code is reformatted. Example: "555-123 4567" is
     * stripped to "5551234567" and then formatted for that region. Emails, or phones with no
     * country code, are returned unchanged.
     */
    private fun formattedValue(): String {
        val method = viewModel.method
        val iso = viewModel.countryCode
        return if (method == AuthService.Method.PHONE && iso != null) {
            val value = PhoneNumberUtils.stripSeparators(viewModel.credential)
            PhoneNumberUtils.formatNumber(value, iso)
        } else {
            viewModel.credential
        }
    }

    companion object {

        /**
         * The bundle keys must match those read in onCreated. iso may be null, and is then skipped
         * by formattedValue.
         */
        fun newInstance(value: String, iso: String?, authMethod: AuthService.Method): EnterCodeController {
            return EnterCodeController(Bundle().apply {
                putString("value", value)
                putString("iso", iso)
                putSerializable("authMethod", authMethod)
            })
        }
    }
}
