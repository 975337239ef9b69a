/*
 * Runs the onboarding screen where the user picks a country and types a phone number, then moves
 * on to verification or to email login. onViewCreated wires the screen together: it picks a
 * starting country ISO, restores the phone text only on a fresh start, and observes the view
 * model's error and loading LiveData. A chosen country passes through onCountrySelected, which
 * stores the ISO both in selectedIso and on the phone EditText, and submitPhoneNumber later reads
 * it back from the EditText. A one-off alert dialog is driven by the "fbAvailable" and
 * "showingFBalert" booleans kept in args, so its state outlives any single view.
 */
package onboarding

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import ui.base.BaseFragment
import ui.countryselect.CountrySelectController.CountrySelectedListener
import databinding.ViewGetStartedPhoneBinding
import dialogs.AlertDialogBuilder
import extensions.addDisposable
import extensions.clicks
import extensions.hideKeyboard
import extensions.showKeyboard
import app.format.getFlagDrawable
import app.format.isLandscape
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import navigation.NavigationEventHandler

class GetStartedPhoneController : BaseFragment, CountrySelectedListener {

    @Inject
    lateinit var viewModel: GetStartedPhoneViewModel
    @Inject
    lateinit var onBoardingNavigationHandler: NavigationEventHandler
    @Inject
    lateinit var mainNavigationHandler: MainNavigationEventHandler
    @Inject
    lateinit var preferences: AppPreferences

    /**
     * Bound through the viewBinding delegate, so it is only usable while the view exists, between
     * onViewCreated and onDestroyView.
     */
    val getStartedPhoneBinding by viewBinding(ViewGetStartedPhoneBinding::bind)

    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Kept on the controller so onDestroyView can dismiss a dialog that is still showing.
     */
    private var fbAlertDialog: AlertDialog? = null

    override val screenName: String
        get() = "login_screen_phone"

    /**
     * Lives on the controller, not the view, so a country chosen earlier is kept when the view is
     * rebuilt and the default below is not applied again.
     */
    private var selectedIso: String? = null

    private var isFreshStart = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // A null saved state means the view is being built for the first time, and onViewCreated
        // uses this to decide whether to prefill the phone and whether to hide the keyboard.
        isFreshStart = savedViewState == null
        return super.onCreateView(inflater, container, savedViewState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_get_started_phone, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(getStartedPhoneBinding.toolbar)

        viewModel.start()

        // only set the default value if there is no internal saved state (selectedIso)
        if (selectedIso == null) {
            // use the previously saved country, or the default one if none was saved
            selectedIso = viewModel.savedIso.ifEmpty { null } ?: viewModel.defaultIso
        }

        if (isFreshStart) {
            // Only done on a fresh start so that restored text is not overwritten by initialPhone.
            getStartedPhoneBinding.phoneNumberEditText.setText(viewModel.initialPhone)
        }

        setupPhoneInput(view)
        setupEmailButton(view)

        // A null error is ignored; INPUT puts the message on the input layout and hides the
        // separate errorView, while SERVER is passed to showError.
        viewModel.errorState.observe(this) {
            it?.let { errType ->
                when (errType) {
                    GetStartedPhoneViewModel.ErrorType.INPUT -> {
                        getStartedPhoneBinding.phoneNumberInputLayout.error =
                            resources?.getString(R.string.get_started_phone_number_invalid) ?: ""
                        getStartedPhoneBinding.errorView.visibility = View.INVISIBLE
                    }
                    GetStartedPhoneViewModel.ErrorType.SERVER -> showError(R.string.error_generic)
                }
            }
        }

        // Loading updates only switch the continue button's spinner, through updateLoading.
        viewModel.loadingState.reObserve(this) { updateLoading(it) }

        // Runs on every view creation, restored or not, so the new view gets its flag image and
        // EditText iso again; in portrait this also opens the keyboard.
        selectedIso?.let { onCountrySelected(it) }

        if (!isFreshStart) {
            // when restored from saved state, clear the edittext focus and hide the keyboard
            view.post {
                clearFocusAndHideKeyboard(view)
            }
        }

        // showFacebookAlert also checks "showingFBalert", so a true value here alone does not show
        // the dialog twice.
        if (args.getBoolean("fbAvailable")) {
            showFacebookAlert()
        }

        // Returns the insets with the system window part consumed, so this screen keeps those
        // insets for itself.
        view.setOnApplyWindowInsetsListener { _, insets ->
            insets.consumeSystemWindowInsets()
        }
    }

    private fun clearFocusAndHideKeyboard(view: View) {
        getStartedPhoneBinding.phoneNumberEditText.clearFocus()
        view.hideKeyboard(view.context)
    }

    private fun showFacebookAlert() {
        // Skips showing when args already mark the dialog as showing; that flag is cleared by both
        // dialog buttons and by onDestroyView.
        if (!args.getBoolean("showingFBalert")) {
            activity?.let {
                val builder = AlertDialogBuilder(it)
                val inflater = it.layoutInflater
                // The fragment view is passed only as the parent for layout params, with
                // attachToRoot false; the dialog owns the inflated layout.
                val dialogLayout = inflater.inflate(R.layout.dialog_facebook_alert, view as ViewGroup, false)
                fbAlertDialog = builder.setView(dialogLayout).create()
                fbAlertDialog?.show()
                args.putBoolean("showingFBalert", true)
                setupFacebookButtons(dialogLayout, fbAlertDialog, it)
            }
        }
    }

    private fun setupFacebookButtons(dialogLayout: View, alert: AlertDialog?, it: Activity) {
        // The non-null assertions throw if the dialog layout lacks either id.
        val notnow = dialogLayout.findViewById<LoadingButton>(R.id.secondary_button)!!
        val mainbutton = dialogLayout.findViewById<LoadingButton>(R.id.fb_main_button)!!

        bindFacebookButtonClicks(notnow, mainbutton, it, alert)
    }

    private fun bindFacebookButtonClicks(
        notnow: LoadingButton,
        mainbutton: LoadingButton,
        activity: Activity,
        fbAlert: AlertDialog?
    ) {
        // If a LoadingButton has no inner button, no listener is set and that choice does nothing.
        notnow.button?.setOnClickListener { onNotNowClicked(fbAlert) }
        mainbutton.button?.setOnClickListener { onContactSupportClicked(activity, fbAlert) }
    }

    private fun onNotNowClicked(fbAlert: AlertDialog?) {
        // Both flags are cleared, so the dialog is not shown again when the view is rebuilt.
        args.putBoolean("fbAvailable", false)
        args.putBoolean("showingFBalert", false)
        fbAlert?.dismiss()
    }

    private fun onContactSupportClicked(activity: Activity, fbAlert: AlertDialog?) {
        // Clears the same flags as "not now" before opening the email chooser.
        args.putBoolean("fbAvailable", false)
        args.putBoolean("showingFBalert", false)
        fbAlert?.dismiss()

        // open an e-mail chooser addressed to support
        val i = Intent(Intent.ACTION_SEND)
        i.type = "plain/text"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, "Facebook login migration")
        activity.startActivity(Intent.createChooser(i, ""))
    }

    private fun setupPhoneInput(view: View) {
        // Each click subscription goes into disposables so the base class can release it with the
        // view.
        disposables.addDisposable(
            getStartedPhoneBinding.selectCountryButton.clicks()
                .subscribe(onCountryAction(view)))

        disposables.addDisposable(
            getStartedPhoneBinding.continueButton.button?.clicks()
                ?.subscribe {
                    submitPhoneNumber()
                })

        getStartedPhoneBinding.phoneNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit clears an earlier error; the clear button shows only for non-blank
                // text, so "   " leaves it invisible.
                clearInputError()
                getStartedPhoneBinding.clearPhoneButton.visibility =
                    if (s.isNullOrBlank()) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Done submits and hides the keyboard and returns true to consume the action; any other
        // action returns false, so default handling still applies.
        getStartedPhoneBinding.phoneNumberEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitPhoneNumber()
                view.hideKeyboard(activity as Context)
                true
            } else {
                false
            }
        }

        getStartedPhoneBinding.clearPhoneButton.setOnClickListener { onClearClicked() }
    }

    private fun onClearClicked() {
        getStartedPhoneBinding.phoneNumberEditText.text?.clear()
    }

    private fun clearInputError() {
        getStartedPhoneBinding.phoneNumberInputLayout.error = null
        // Undoes the INPUT error branch by removing the layout error and making errorView visible
        // again.
        getStartedPhoneBinding.errorView.isVisible = true
    }

    /**
     * Builds the lambda given to subscribe; it navigates only when selectedIso is set and passes
     * this controller, a CountrySelectedListener, along with the current ISO.
     */
    private fun onCountryAction(view: View): (Unit) -> Unit = {
        view.hideKeyboard(activity as Context)
        selectedIso?.let {
            mainNavigationHandler.navigateToCountrySelect(router, this, it)
        }
    }

    private fun setupEmailButton(view: View) {
        // When disabled, the layout is hidden and no click subscription is made.
        val showEmailLogin = viewModel.emailLoginEnabled()
        getStartedPhoneBinding.emailButtonLayout.isVisible = showEmailLogin
        if (showEmailLogin) {
            disposables.addDisposable(
                getStartedPhoneBinding.emailButton.clicks().subscribe {
                    onBoardingNavigationHandler.navigateToEmailLogin(
                        router
                    )
                })
        }
    }

    /**
     * A null ISO changes nothing; when the view or its context is null, the landscape check is not
     * true, so the keyboard is still requested.
     */
    override fun onCountrySelected(iso: String?) {
        iso?.let {
            selectedIso = iso
            getStartedPhoneBinding.flagImage.setImageDrawable(getFlagDrawable(activity as Context, iso))
            getStartedPhoneBinding.phoneNumberEditText.iso = iso
            if (view?.context?.let { context -> context.isLandscape() } != true) {
                getStartedPhoneBinding.phoneNumberEditText.showKeyboard()
            }
        }
    }

    private fun submitPhoneNumber() {
        clearInputError()

        // Read from the EditText rather than selectedIso, falling back to "" when the EditText has
        // no ISO.
        val iso = getStartedPhoneBinding.phoneNumberEditText.iso ?: ""
        // The ISO is saved only after checkPhoneNumber accepts the number, before either route is
        // taken.
        getStartedPhoneBinding.phoneNumberEditText
            .checkPhoneNumber { phoneNumber: String ->
                viewModel.saveIso(iso)

                // With terms accepted, it goes straight to verification with isLogin true and
                // skips server validation and loginWithPhone.
                if (preferences.hasAcceptedTerms()) {
                    // terms were already accepted, so this is a login and we go straight to verification
                    onBoardingNavigationHandler.navigateToVerification(
                        router,
                        phoneNumber,
                        iso,
                        isLogin = true
                    )
                } else {
                    // validate supplies the number without its code, which goes to loginWithPhone,
                    // while phoneNumber itself is validated and passed to navigation; a false or
                    // null result does nothing here.
                    getStartedPhoneBinding.phoneNumberEditText
                        .validate { noCodePhone ->

                            viewModel.validatePhone(phoneNumber)
                                .observe(this@GetStartedPhoneController) { isValid ->
                                    // if valid, log in with the phone number and go to verification
                                    if (isValid == true) {
                                        analytics().logEvent("login_type_phone")
                                        viewModel.loginWithPhone(noCodePhone)
                                        onBoardingNavigationHandler.navigateToVerification(
                                            this@GetStartedPhoneController.router,
                                            phoneNumber,
                                            iso,
                                            isLogin = false
                                        )
                                    }
                                }
                        }
                }
            }
    }

    private fun updateLoading(isLoading: Boolean?) {
        // A null loading value counts as not loading.
        getStartedPhoneBinding.continueButton.setLoading(isLoading == true)
    }

    companion object {

        /**
         * Builds the args Bundle that onViewCreated reads for "fbAvailable".
         */
        fun newInstance(fbAvailable: Boolean): GetStartedPhoneController {
            val args = Bundle()
            args.putBoolean("fbAvailable", fbAvailable)
            return GetStartedPhoneController(args)
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Clearing "showingFBalert" lets showFacebookAlert run again on the next view if
        // "fbAvailable" is still true.
        if (fbAlertDialog != null) {
            if (fbAlertDialog?.isShowing == true) {
                fbAlertDialog?.dismiss()
                args.putBoolean("showingFBalert", false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes an Analytics registration when the controller itself is destroyed, not just its
        // view.
        Analytics.unregister(this)
    }
}
