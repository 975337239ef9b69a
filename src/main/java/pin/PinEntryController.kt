/*
 * Runs the PIN screen of the login flow, which enters an existing PIN, creates one or resets one,
 * each new PIN confirmed by entering it a second time. The arguments Bundle built by newInstance
 * gives the login method, the credential, an optional temporary password, the auto-login flag and
 * the starting mode. PinViewModel holds the shared state: its mode LiveData drives applyMode, the
 * pin view's code changes feed setPin, and a valid PIN or a button press reaches submit. The view
 * model's error, success and loading outputs are turned into labels, navigation and the button
 * spinner.
 */
package pin

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.Observer
import ui.base.BaseFragment
import app.binding.ViewPinEntryBinding
import dialogs.AlertDialogBuilder
import app.format.isLandscape
import extensions.clicks
import extensions.hideKeyboard
import extensions.plusAssign
import extensions.onTextChanged
import extensions.showKeyboard
import di.Injector
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.WeakCredentialException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import navigation.NavigationEventHandler
import pin.PinViewModel.PinMode
import terms.TermsViewModel

class PinEntryController(
    args: Bundle
) : BaseFragment(args) {
    override val screenName = "login_enter_pin"
    /**
     * The cast fails during construction if the Bundle has no "method" entry, so the controller
     * can only be built with one.
     */
    private val method = args.getSerializable("method") as Method
    private var credential = args.getString("value")
        ?: throw IllegalArgumentException("Value should not be null")
    /**
     * When built through newInstance this is never null, because a missing temporary password is
     * stored as an empty string.
     */
    private var tempPassword: String? = args.getString("tempPassword")
    private var fromAutoLogin = args.getBoolean("fromAutoLogin")
    val pinEntryBinding by viewBinding(ViewPinEntryBinding::bind)
    /**
     * Set in onCreateView from whether saved view state exists, and read in onViewCreated to
     * decide whether the mode is seeded from the arguments.
     */
    private var firstAttach = true
    /**
     * True while the forgot-PIN dialog is up. It is reset by the dismiss listener, and
     * onViewCreated shows the dialog again when a recreated view finds it still set.
     */
    private var dialogShowing: Boolean = false
    /**
     * Holds the last applied mode, so applyMode can tell a real mode change from the same mode
     * being delivered again.
     */
    private var currentMode: PinMode? = null

    @Inject
    lateinit var viewModel: PinViewModel

    @Inject
    lateinit var navigationEventHandler: NavigationEventHandler

    @Inject
    lateinit var termsViewModel: TermsViewModel

    @Inject
    lateinit var preferences: AppPreferences

    private fun applyMode(mode: PinMode) {
        // Typed digits are wiped only when the mode actually changes. Re-observing the same mode
        // after the view is rebuilt keeps the partial PIN.
        if (mode != currentMode) {
            pinEntryBinding.pinView.clear()
            pinEntryBinding.editPinHidden.text.clear()
        }
        currentMode = mode
        when (mode) {
            PinMode.Enter -> {
                pinEntryBinding.title.text = activity?.getString(R.string.enter_your_pin)
                pinEntryBinding.subtitle.text = activity?.getString(R.string.incorrect_pin)
                pinEntryBinding.submitButton.setButtonText(activity?.getString(R.string.log_in))
                pinEntryBinding.resetButton.visibility = View.VISIBLE
                pinEntryBinding.resetButton.text = activity?.resources?.getString(R.string.forgot_your_pin)
                pinEntryBinding.resetButton.clicks().subscribe { showForgotPinDialog() }
            }
            PinMode.Reset -> {
                pinEntryBinding.title.text = activity?.getString(R.string.enter_a_new_pin)
                pinEntryBinding.subtitle.text = activity?.getString(R.string.forgot_your_pin)
                pinEntryBinding.submitButton.setButtonText(activity?.getString(R.string.forgot_your_pin))
                // Passing null hides any error label left over from a failed Enter attempt.
                showError(null)
                pinEntryBinding.resetButton.visibility = View.INVISIBLE
            }
            PinMode.Create -> {
                pinEntryBinding.title.text = activity?.getString(R.string.create_your_pin)
                pinEntryBinding.subtitle.text = activity?.getString(R.string.congratulations_label)
                pinEntryBinding.submitButton.setButtonText(activity?.getString(R.string.create_pin))
                pinEntryBinding.resetButton.visibility = View.INVISIBLE
            }
            // Both confirmation modes share one set of texts and differ only in which view model
            // call submit makes.
            PinMode.ConfirmRegister, PinMode.ConfirmReset -> {
                pinEntryBinding.subtitle.text = activity?.getString(R.string.almost_there)
                pinEntryBinding.title.text = activity?.getString(R.string.confirm_pin)
                pinEntryBinding.submitButton.setButtonText(activity?.getString(R.string.confirm_pin_button))
                pinEntryBinding.resetButton.visibility = View.INVISIBLE
            }
            else -> {
                // no-op
            }
        }
    }

    private fun setupPinInput() {
        // The hidden EditText is the real input and the pin view only mirrors its text, so the
        // numeric password type is set here.
        pinEntryBinding.editPinHidden.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

        // A null context also counts as not landscape, so the keyboard opens in that case too.
        if (view?.context?.isLandscape() != true) {
            pinEntryBinding.editPinHidden.showKeyboard()
        }

        pinEntryBinding.editPinHidden.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Place the cursor at the end of the entered PIN.
        pinEntryBinding.editPinHidden.text?.let {
            pinEntryBinding.editPinHidden.setSelection(it.length)
        }

        // Copies text that survived view recreation into the pin view before the change listener
        // below is attached.
        pinEntryBinding.pinView.setCode(pinEntryBinding.editPinHidden.text.toString())

        // Blank text clears the pin view. This also covers the text clears done by showError and
        // applyMode.
        pinEntryBinding.editPinHidden.onTextChanged { text, _, _, _ ->
            if (!text.isNullOrBlank()) {
                pinEntryBinding.pinView.setCode(text)
            } else {
                pinEntryBinding.pinView.clear()
            }
        }
    }

    /**
     * Returns true to consume the Done action. Every other action returns false, leaving it to the
     * default handling.
     */
    private fun onEditorAction(view: View, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                // Marks the attempt first, so the view model can report an invalid PIN even when
                // no submit follows.
                viewModel.setSubmitAttempted(true)
                if (viewModel.isPinValid().value == true)
                    submit()
                // In landscape the keyboard is hidden after Done, because setupPinInput does not
                // open it automatically there.
                if (view.context.isLandscape())
                    view.hideKeyboard(activity as Context)
                return true
            }
        }
        return false
    }

    private fun showForgotPinDialog() {
        // After an auto-login the credential cannot be reset here. The user is offered a switch to
        // another login method instead.
        if (fromAutoLogin) {
            showChangeMethodDialog()
        } else {
            analytics().logEvent("login_reset_pin")
            val builder = activity?.let { AlertDialogBuilder(it) }
            builder?.setPositiveButton(R.string.create_pin) { dialog: DialogInterface, _: Int -> onForgotPinConfirmed(dialog)
            }?.setNegativeButton(R.string.cancel) { dialog, _ -> onDialogCancel(dialog) }
            // The flag is set before the dialog is shown. A cancel also goes through the dismiss
            // listener, which clears it.
            dialogShowing = true
            builder?.setOnDismissListener { onForgotPinDismissed(it) }
            val dialogView = View.inflate(activity as Context, R.layout.dialog_forgot_pin, null)
            builder?.setView(dialogView)?.create()?.show()
        }
    }

    private fun onForgotPinConfirmed(dialog: DialogInterface) {
        dialog.dismiss()
        // postValue delivers the mode asynchronously, so applyMode switches the screen to Reset
        // after this handler returns.
        viewModel.mode().postValue(PinMode.Reset)
    }

    private fun onDialogCancel(dialog: DialogInterface) {
        dialog.cancel()
    }

    private fun onForgotPinDismissed(dialog: DialogInterface) {
        dialogShowing = false
    }

    private fun showError(error: Exception?) {
        // Wrong, invalid and mismatched PINs all mark the pin view, show and announce a message,
        // and clear the input for another try.
        when (error) {
            is WrongCredentialException -> {
                pinEntryBinding.pinView.setError(true)
                activity?.getString(R.string.label_pin_wrong_code_entered)?.let {
                    pinEntryBinding.errorLabel.text = it
                    pinEntryBinding.errorLabel.visibility = View.VISIBLE
                    pinEntryBinding.errorLabel.announceForAccessibility(it)
                }
                pinEntryBinding.editPinHidden.text?.clear()

            }
            is InvalidInputException -> {
                pinEntryBinding.pinView.setError(true)
                // The message is formatted with the length the exception asks for.
                activity?.getString(R.string.label_pin_invalid_input, error.desiredLength)?.let {
                    pinEntryBinding.errorLabel.text = it
                    pinEntryBinding.errorLabel.visibility = View.VISIBLE
                    pinEntryBinding.errorLabel.announceForAccessibility(it)
                }
                pinEntryBinding.editPinHidden.text?.clear()

            }
            is MismatchedInputException -> {
                pinEntryBinding.pinView.setError(true)
                activity?.getString(R.string.label_pin_inputs_didn_t_match)?.let {
                    pinEntryBinding.errorLabel.text = it
                    pinEntryBinding.errorLabel.visibility = View.VISIBLE
                    pinEntryBinding.errorLabel.announceForAccessibility(it)
                }
                pinEntryBinding.editPinHidden.text?.clear()

            }
            is WeakCredentialException -> {
                pinEntryBinding.pinView.setError(false)
                pinEntryBinding.errorLabel.visibility = View.GONE
                pinEntryBinding.editPinHidden.text?.clear()

                // A weak PIN drops the stored first PIN and goes back to the mode named by the
                // exception. The user then starts the enter-and-confirm pair again.
                viewModel.setFirstPin(null)
                if (error.screen == WeakCredentialException.Screen.CREATE) {
                    viewModel.mode().postValue(PinMode.Create)
                } else {
                    viewModel.mode().postValue(PinMode.Reset)
                }
                showToast(R.string.label_pin_weak)
            }
            null -> {
                pinEntryBinding.pinView.setError(false)
                pinEntryBinding.errorLabel.visibility = View.GONE
            }
            else -> {
                // Only an exception with exactly this message logs the user out. Any other unknown
                // error resets the input and shows the generic error.
                if (error.message == "Failed to retrieve account information for parker") {
                    showToast(R.string.problem_entering_pin)
                    logout()
                } else {
                    pinEntryBinding.pinView.setError(false)
                    pinEntryBinding.errorLabel.visibility = View.GONE
                    pinEntryBinding.editPinHidden.text?.clear()
                    showGenericError()
                }
            }
        }
    }

    private fun showChangeMethodDialog() {
        activity?.let {
            val android = AlertDialogBuilder(it)
            android.setMessage(R.string.label_pin_change_method).setPositiveButton(R.string.button_pin_change_login_method_proceed) { dialog: DialogInterface, _: Int -> onChangeMethodConfirmed(dialog)
            }.setNegativeButton(R.string.cancel) { dialog, _ -> onChangeMethodCancelled(dialog) }
            android.create().show()
        }
    }

    private fun onChangeMethodConfirmed(dialog: DialogInterface) {
        dialog.dismiss()
        // Sends the user to the login screen of the method used for this credential. Any other
        // method leaves the user here after the dialog closes.
        when (method) {
            Method.EMAIL -> navigationEventHandler.toEmailLogin(router)
            Method.PHONE -> navigationEventHandler.toPhoneLogin(router)
            Method.VOICE -> navigationEventHandler.toVoiceLogin(router)
            else -> {
            }
        }
    }

    private fun onChangeMethodCancelled(dialog: DialogInterface) {
        dialog.cancel()
    }

    private fun submit() {
        // Works as a two-step state machine. For example, in Create a valid PIN is stored as the
        // first PIN, the pin is set to "" and the mode moves to ConfirmRegister. The second valid
        // entry then calls createPin.
        when (viewModel.mode().value) {
            PinMode.Enter -> {
                analytics().logEvent("login_pin_login")
                viewModel.login(method, credential, tempPassword)
                viewModel.setFirstPin(null)
            }
            PinMode.Reset -> {
                // The mode is posted before the first PIN is saved and the pin is emptied. The
                // delayed applyMode then clears the views for the confirmation entry.
                viewModel.mode().postValue(PinMode.ConfirmReset)
                viewModel.setFirstPin(viewModel.pin().value)
                viewModel.setPin("")
            }
            PinMode.Create -> {
                viewModel.mode().postValue(PinMode.ConfirmRegister)
                viewModel.setFirstPin(viewModel.pin().value)
                viewModel.setPin("")
            }
            PinMode.ConfirmRegister -> viewModel.createPin(method, credential, tempPassword)
            PinMode.ConfirmReset -> viewModel.resetPin(method, credential, tempPassword)
            else -> {
            }
        }
    }

    /**
     * A single stored observer instance, so every reObserve call in the success observer receives
     * the same one.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> {
        onTermsResult(it)
    }

    private fun onTermsResult(it: Resource<List<TermsAndConditions>>?) {
        // A null resource throws here.
        when (it!!.status) {
            Status.SUCCESS -> {
                viewModel.loading().postValue(false)
                if (it.data != null) {
                    // Home is opened only after the insert job completes. invokeOnCompletion also
                    // runs when that job fails or is cancelled.
                    termsViewModel.insertUnacceptedDocuments(it.data)
                            .invokeOnCompletion { navigationEventHandler.toHome(router) }
                } else {
                    navigationEventHandler.toHome(router)
                }
            }
            // A failed terms fetch still leads home, so login success is never blocked by the
            // terms check.
            Status.ERROR -> {
                viewModel.loading().postValue(false)
                navigationEventHandler.toHome(router)
            }
            Status.LOADING -> viewModel.loading().postValue(true)
            else -> {
            }
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = pinEntryBinding.toolbar
        setupToolbar(toolbar, showBack = true)
        // On first attach the mode comes from the ordinal stored by newInstance. A missing "MODE"
        // key reads as 0 and so selects the first PinMode constant.
        if (firstAttach) viewModel.mode().value = PinMode.values()[args.getInt("MODE")]
        viewModel.mode().observe(this, Observer { applyMode(it!!) })
        viewModel.error().observe(this, Observer { showError(it) })
        // A valid PIN submits at once only in Enter, Create and ConfirmRegister. In Reset and
        // ConfirmReset the user must press the button or Done.
        viewModel.isPinValid().observe(this, Observer {
            if (it && (viewModel.mode().value == PinMode.Enter ||
                            viewModel.mode().value == PinMode.Create ||
                            viewModel.mode().value == PinMode.ConfirmRegister)) {
                submit()
            }
        })
        viewModel.success().observe(this, Observer {
            // With terms already accepted, a login goes home and a create or reset goes to the
            // confirmation screen. Otherwise the unaccepted documents are fetched and
            // onTermsResult decides.
            if (it && preferences.hasAcceptedTerms()) {
                if (viewModel.mode().value == PinMode.Enter) {
                    navigationEventHandler.toHome(router)
                } else {
                    navigationEventHandler.toPinConfirmed(router)
                }
            } else if (it) {
                termsViewModel.getUnacceptedDocuments().reObserve(this, termsObserver)
            }
        })
        // Every pin view change goes to the view model, which is how isPinValid and submit see the
        // current PIN.
        disposables += pinEntryBinding.pinView.codeChanges().subscribe { viewModel.setPin(it) }

        disposables += pinEntryBinding.submitButton.button?.clicks()?.subscribe {
            viewModel.setSubmitAttempted(true)
            if (viewModel.isPinValid().value == true)
                submit()
        }
        // A null loading value is shown as not loading.
        viewModel.loading().observe(this, Observer { pinEntryBinding.submitButton.setLoading(it ?: false) })
        pinEntryBinding.editPinHidden.setOnEditorActionListener { _: TextView, actionId: Int, event: KeyEvent? ->
            onEditorAction(view, actionId, event)
        }
        // Runs after the observers are registered, so the restored text is mirrored with the
        // current mode's state already in place.
        setupPinInput()

        // Shows again a forgot-PIN dialog that was open when the previous view was destroyed.
        if (dialogShowing) {
            showForgotPinDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // firstAttach is true only when there is no saved view state. It gates the mode seeding in
        // onViewCreated.
        firstAttach = savedViewState == null
        return super.onCreateView(inflater, container, savedViewState)
    }

    /**
     * Inflates without attaching to the container, leaving the attach step to the base fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup) =
            inflater.inflate(R.layout.view_pin_entry, container, false)

    companion object {
        // The mode is passed as its ordinal, so PinMode's constant order must match the order
        // onViewCreated reads it back with.
        fun newInstance(method: Method, value: String, tempPassword: String?, fromAutoLogin: Boolean, mode: PinMode) = PinEntryController(
            Bundle().apply {
                putSerializable("method", method)
                putString("value", value)
                putString("tempPassword", tempPassword ?: "")
                putBoolean("fromAutoLogin", fromAutoLogin)
                putInt("MODE", mode.ordinal)
            })
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        Injector.inject(this)
    }

}
