/*
 * Shows and edits the signed-in user's profile in one of two modes, picked by a boolean flag in
 * the arguments bundle: account setup during onboarding, or normal editing with a sign-out menu
 * and account removal. onViewCreated observes the view model's user, loading and error streams;
 * each user emission fills the form and locks whichever field (phone or email) matches the user's
 * type. Save, IME Done or Enter goes through optional validation, then registers a callback on the
 * phone field; that callback formats the number to E.164 off the main thread, checks the email,
 * sends the update and reacts in onProfileUpdateResult. Two flags held by the controller reopen
 * the sign-out or delete dialog after the view is rebuilt. Signing out clears the view model
 * session, cancels all WorkManager work and routes to login.
 */
package app.profile

import analytics.Analytics
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.work.WorkManager
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import dialogs.AlertDialogBuilder
import extensions.addDisposable
import extensions.textString
import extensions.throttledClicks
import app.format.UserTracker
import app.format.getFlagDrawable
import app.format.isValidEmail
import helpers.withClickableLink
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import io.parking.core.databinding.ViewProfileBinding
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import kotlin.concurrent.thread
import navigation.MainNavigationEventHandler
import navigation.NavigationEventHandler
import terms.TermsViewModel
import toast.CustomToast
import toast.ToastMessage
import ui.base.BaseFragment
import ui.countryselect.CountrySelectController
import documents.DocumentController
import documents.withDefaultChangeHandler
import widgets.clearTint

/**
 * Implements CountrySelectedListener so the country picker opened from the phone block reports its
 * choice back through onCountrySelected.
 */
class ProfileController(args: Bundle) : BaseFragment(args), CountrySelectController.CountrySelectedListener {

    override val screenName: String = "profile"
    /**
     * Set in onViewCreated from the view model and replaced by onCountrySelected; reading it
     * before onViewCreated throws, as it is lateinit.
     */
    private lateinit var currentCountryISO: String
    /**
     * Set just before the delete dialog shows and cleared by its dismiss listener; it lives on the
     * controller, not the view, so onViewCreated can reopen the dialog.
     */
    private var deleteDialogShown = false
    private var signOutDialogShown = false

    /**
     * The observers capture the constructor's args bundle, so bindUser and onProfileUpdateResult
     * read the same mode flag the controller was built with.
     */
    private val userObserver = Observer<User> {
        bindUser(args, it)
    }

    private val loadingObserver = Observer<Boolean> {
        setLoadingState(it)
    }

    private val profileUpdateObserver = Observer<Boolean> {
        onProfileUpdateResult(it, args)
    }

    @Inject
    lateinit var intercomHelper: UserTracker

    private val binding: ViewProfileBinding by viewBinding(ViewProfileBinding::bind)

    @Inject lateinit var viewModel: DataModule

    @Inject lateinit var mainNavigationHandler: MainNavigationEventHandler

    @Inject
    lateinit var onBoardingNavigationEventHandler: NavigationEventHandler

    /**
     * A split-account error shows the error dialog and then signs out. Invalid input adds a toast
     * plus an inline phone error, which falls back to an empty string when resources are
     * unavailable. Other error types are ignored.
     */
    private val errorObserver: Observer<DataModule.ErrorType> = Observer {
        when (it) {
            DataModule.ErrorType.SERVER_ERROR -> showErrorDialog()
            DataModule.ErrorType.SPLIT_ACCOUNT_ERROR -> {
                showErrorDialog()
                signOut()
            }
            DataModule.ErrorType.INVALID_INPUT -> {
                showToast(R.string.invalid_phone_number_title)
                bindingOf().phone.phoneLabel.setError(resources?.getString(R.string.invalid_phone_number_message) ?: "")
            }
            else -> {
                // No OP
            }
        }
    }

    @Inject lateinit var termsViewModel: TermsViewModel

    /**
     * Only a non-null, non-empty list replaces the stored terms, so an empty or failed load keeps
     * earlier terms and the privacy-policy link falls back to its default screen.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> {
        if (it.data != null && it.data!!.isNotEmpty()) {
            termsViewModel.setTerms(it.data!!.toMutableList())
        }
    }

    /**
     * Only successful results with data update the flag; loading and error states leave the last
     * known value in place.
     */
    private val cardsObserver = Observer<Resource<List<Card>>> {
        if (it.status == Status.SUCCESS) {
            it.data?.let { cards ->
                viewModel.setHasCards(!cards.isEmpty())
            }
        }
    }

    private fun bindingOf() = binding

    /**
     * Returns true when there is no view, so a save is never blocked by a missing layout. All four
     * errors are cleared first so messages from an earlier attempt do not linger. The name and
     * phone checks run independently, so several errors can show at once. Names made only of
     * spaces count as empty through trim.
     */
    private fun validateInput(): Boolean {
        if (view == null) {
            return true
        }
        var isValid = true
        bindingOf().firstName.setError(null)
        bindingOf().lastName.setError(null)
        bindingOf().phone.phoneLabel.setError(null)
        bindingOf().email.setError(null)
        bindingOf().vInputFirstName.text?.let {
            if (it.trim().isEmpty()) {
                bindingOf().firstName.setError(getString(R.string.onboarding_enter_first_name))
                isValid = false
            }
        }
        bindingOf().vInputLastName.text?.let {
            if (it.trim().isEmpty()) {
                bindingOf().lastName.setError(getString(R.string.onboarding_enter_last_name))
                isValid = false
            }
        }

        // Phone validity is decided entirely by the PhoneNumberEditText widget's own check.
        if (bindingOf().phone.phoneNumber.hasInvalidNumber()) {
            bindingOf().phone.phoneLabel.setError(getString(R.string.invalid_phone_number))
            isValid = false
        }

        // A blank email returns at once, but as the last check it still leaves every earlier error
        // on screen.
        bindingOf().vInputEmail.text?.let {
            if (it.trim().isEmpty()) {
                bindingOf().email.setError(getString(R.string.invalid_email_address))
                return false
            }
        }
        return isValid
    }

    /**
     * Validation runs only in setup mode; in normal editing any input goes on to formatting. The
     * analytics event is logged before the save actually happens. Saving then waits on the
     * callback registered here, which runs only when the phone field reports a completed number.
     */
    private fun saveProfile() {
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            if (!validateInput()) {
                return
            }
        }
        analytics().logEvent("account_profile_save")
        view?.findViewById<PhoneNumberEditText>(R.id.v_onboarding_user_phone)?.setOnPhoneNumberCompleted { phone ->
            // Number formatting runs off the main thread
            thread {
                // Parses with "US" as the default region, so a number with no country code is read
                // as a US number. For example, "(202) 555-0100" formats to "+12025550100".
                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                val saveNumber = try {
                    phoneNumberUtil.format(
                        phoneNumberUtil.parse(phone, "US"),
                        PhoneNumberUtil.PhoneNumberFormat.E164
                    )
                } catch (e: NumberParseException) {
                    // An unparsable number becomes null, and the save still goes ahead with a null
                    // phone.
                    null
                }
                // savePhoneNumber reads views, so it must run on the UI thread; if the activity is
                // gone the save is dropped without notice.
                activity?.runOnUiThread { savePhoneNumber(saveNumber) }
            }
        }
    }

    /**
     * The email is read from the v_payment_card_name field. An empty email is accepted, but a
     * non-empty one must pass isValidEmail, or a toast is shown and nothing is sent.
     */
    private fun savePhoneNumber(saveNumber: String?) {
        val email = view?.findViewById<EditText>(R.id.v_payment_card_name)?.text?.textString() ?: ""
        if (!isValidEmail(email) && email.length != 0) {
            showToast(R.string.error_invalid_email)
            return
        }
        updateUser(saveNumber, email)
    }

    /**
     * Setup mode swaps the heading, hides the save-info text and the remove-account button, shows
     * the required-info and privacy texts, and sets the button label. Normal mode only sets the
     * profile title.
     */
    private fun updateSetupModeViews() {
        requireNotNull(args).getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING).let {
            if (it) {
                bindingOf().txtWelcome.text = activity?.getString(R.string.profile_header_complete_account)
                bindingOf().saveInfo.visibility = View.GONE
                bindingOf().removeAccountButton.visibility = View.GONE
                bindingOf().profileInfoRequiredText.visibility = View.VISIBLE
                bindingOf().profileInfoText.visibility = View.VISIBLE
                bindingOf().removeAccountButton.visibility = View.GONE
                bindingOf().save.button?.setText(R.string.save)
            } else {
                bindingOf().txtWelcome.text = activity?.getString(R.string.profile_title)
            }
        }
    }

    /**
     * For email users the email is the sign-in identifier, so its field is disabled and cannot
     * take focus. The phone field is prefilled from the stored number only when state was not
     * restored, so restored edits are not overwritten.
     */
    private fun bindEmailUser(user: User) {
        val view = view ?: return
        TextViewCompat.setTextAppearance(bindingOf().vInputEmail, R.style.TextAppearance_App_Default)

        if (!isStateRestored()) {
            bindingOf().phone.phoneNumber.iso = "US"

            val phone = user.phone

            if (phone != null && phone.isNotEmpty()) {
                // Parsing runs on a worker thread. Separators are stripped first, so "+1
                // 202-555-0100" becomes "+12025550100", whose national number is 2025550100.
                thread {
                    val normalizedNumber = try {
                        PhoneNumberUtil
                            .getInstance()
                            .parse(PhoneNumberUtils.stripSeparators(phone), "US")
                    } catch (e: NumberParseException) {
                        // An unparsable stored number ends the thread and leaves the phone field
                        // empty.
                        return@thread
                    }
                    val nationalNumber = normalizedNumber.nationalNumber.toString()

                    // The view captured at the start of bindEmailUser is used here, so the lookup
                    // reads the same hierarchy even if the controller's view has changed since.
                    activity?.runOnUiThread {
                        view.findViewById<PhoneNumberEditText>(R.id.v_onboarding_user_phone)?.setText(nationalNumber)

                        bindingOf().phone.phoneNumber.apply {
                            setText(nationalNumber)
                            iso = "US"
                            clearFocus()
                        }
                    }
                }
            }
        }

        // Whenever the email block gains or loses focus, focus is cleared from the whole screen,
        // so the locked field never keeps it.
        bindingOf().email.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        bindingOf().vInputEmail.isEnabled = false
        // The integer focusable property exists only from API 26; older devices fall back to
        // turning off focus in touch mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bindingOf().email.focusable = View.NOT_FOCUSABLE
        } else {
            bindingOf().email.isFocusableInTouchMode = false
        }

        bindingOf().vInputLastName.nextFocusForwardId = R.id.v_until_time_picker

        (view.findViewById<EditText>(R.id.v_payment_card_name))?.hint = user.email
    }

    /**
     * For phone users the phone number is the identifier, so the country button and number field
     * are disabled and made unfocusable. The stored number is shown as a custom hint, not as
     * editable text. The flag and ISO come from the view model's country code, not from
     * currentCountryISO.
     */
    private fun bindPhoneUser(user: User) {
        val view = view ?: return
        TextViewCompat.setTextAppearance(bindingOf().phone.phoneNumber, R.style.TextAppearance_App_Default)

        bindingOf().phone.countryButtonImage.clearTint()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bindingOf().phone.root.focusable = View.NOT_FOCUSABLE
        } else {
            bindingOf().phone.countryButtonImage.isFocusableInTouchMode = false
            bindingOf().phone.phoneNumber.isFocusableInTouchMode = false
        }

        // Each part of the phone block clears focus from the screen on any focus change, matching
        // the locked email field in bindEmailUser.
        bindingOf().phone.phoneLabel.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }
        bindingOf().phone.phoneNumber.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }
        bindingOf().phone.countryButtonImage.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        bindingOf().phone.selectCountryButton.isClickable = false
        bindingOf().phone.selectCountryButton.isFocusable = false
        bindingOf().phone.phoneNumber.isEnabled = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bindingOf().phone.phoneLabel.focusable = View.NOT_FOCUSABLE
        } else {
            bindingOf().phone.phoneLabel.isFocusableInTouchMode = false
        }

        bindingOf().phone.phoneNumber.customHint = user.phone
        bindingOf().phone.countryButtonImage.setImageDrawable(
            getFlagDrawable(activity as Context, viewModel.getCountryCode()
            )
        )
        bindingOf().phone.phoneNumber.iso = viewModel.getCountryCode()
    }

    /**
     * A null user is ignored. The tracker is updated on every emission, whichever mode is active.
     * The "is_swap" key is removed before the emptiness check, so that key alone does not stop
     * binding. Fields are bound only when the bundle is empty (normal mode from newInstance) or
     * the setup flag is true.
     */
    private fun bindUser(
        args: Bundle,
        user: User?
    ) {
        if (user != null) {
            intercomHelper.onUserUpdated(user)
            user.userType?.let {
                val view = view
                args.remove("is_swap")
                if (args.isEmpty || args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                    // PHONE and EMAIL users each get their identifier field locked; any other type
                    // binds only the shared fields below.
                    when (it) {
                        UserType.PHONE -> {
                            bindPhoneUser(user)
                        }
                        UserType.EMAIL -> {
                            bindEmailUser(user)
                        }
                        else -> {
                            // no op
                        }
                    }

                    if (view != null) {
                        // Names and email are prefilled only on a fresh view, so restored edits
                        // survive recreation; the id and version labels are refreshed on every
                        // emission.
                        if (!isStateRestored()) {
                            view.findViewById<EditText>(R.id.v_onboarding_first_name)?.setText(user.firstName)
                            view.findViewById<EditText>(R.id.v_onboarding_last_name)?.setText(user.lastName)
                            view.findViewById<EditText>(R.id.v_payment_card_name)?.setText(user.email)
                        }

                        val context = activity
                        val userIdInfo = context?.getString(R.string.user_id_info, user.id.toString())
                        view.findViewById<TextView>(R.id.v_user_id)?.text = userIdInfo
                        val versionAppInfo = context?.getString(R.string.app_version, "9.9.0")
                        view.findViewById<TextView>(R.id.v_version)?.text = versionAppInfo
                    }
                }
            }
        }
    }

    /**
     * Order matters: the toolbar and country ISO are set before any click can open the country
     * picker, and setup-mode views are adjusted before the observers can deliver a user.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(bindingOf().toolbar, true)
        currentCountryISO = viewModel.getSelectedCountryIso()

        updateSetupModeViews()

        viewModel.user.reObserve(this, userObserver)
        viewModel.loading.reObserve(this, loadingObserver)
        viewModel.errors.reObserve(this, errorObserver)

        // Only setup mode shows the flag here and loads the legal documents and cards; the terms
        // fill the privacy link's target in bindClickListeners.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            bindingOf().phone.countryButtonImage.clearTint()
            bindingOf().phone.countryButtonImage.setImageDrawable(
                getFlagDrawable(activity as Context, viewModel.getCountryCode()
                )
            )

            termsViewModel.addLegalDocuments(view)
            termsViewModel.getDocuments().reObserve(this, termsObserver)
            viewModel.cards.reObserve(this, cardsObserver)
        }

        // Listeners are bound on every view creation, and the click subscriptions are held in
        // disposables.
        bindClickListeners(view)
        bindingOf().phone.apply {
            phoneNumber.setLabels(phoneNumberLabel, countryLabel)
        }

        // Reopen a dialog that was showing before the view was recreated
        if (signOutDialogShown) showSignOutDialog()
        if (deleteDialogShown) showDeleteAccountDialog()
    }

    /**
     * Save, remove-account and country-select taps use throttled click streams, so rapid repeat
     * taps do not start overlapping saves or open several dialogs.
     */
    private fun bindClickListeners(view: View) {
        disposables.addDisposable(bindingOf().save.button?.throttledClicks()?.subscribe { saveProfile() })
        disposables.addDisposable(bindingOf().removeAccountButton.throttledClicks().subscribe {
            showDeleteAccountDialog()
        })

        // Passes this controller as the listener and the current ISO, so the picker can preselect
        // it and report back through onCountrySelected.
        disposables.addDisposable(bindingOf().phone.selectCountryButton.throttledClicks().subscribe {
            mainNavigationHandler.showCountrySelect(
                router,
                this,
                currentCountryISO
            )
        })

        // Any edit to the phone number clears its inline error, so a message from the last failed
        // attempt disappears once the user starts typing.
        bindingOf().phone.phoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // no op
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // no op
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                bindingOf().phone.phoneLabel.setError(null)
            }
        })

        // Done on the email or phone field hides the keyboard and saves. Returning true consumes
        // the action, while other actions return false and keep their default handling.
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                saveProfile()
                return@OnEditorActionListener true
            }
            false
        }

        // Hardware Enter saves only on key up, so a single press, which sends both down and up,
        // triggers one save. Unlike IME Done, it leaves the keyboard open.
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                saveProfile()
                return@OnKeyListener true
            }
            false
        }

        bindingOf().vInputEmail.setOnEditorActionListener(editorActionListener)
        bindingOf().vInputEmail.setOnKeyListener(keyListener)
        bindingOf().phone.phoneNumber.setOnEditorActionListener(editorActionListener)
        bindingOf().phone.phoneNumber.setOnKeyListener(keyListener)

        // Setup mode turns the privacy-policy phrase inside the info text into a link.
        // LinkMovementMethod is needed for the clickable span to receive taps. If resources are
        // unavailable the phrase is an empty string.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            bindingOf().profileInfoText.movementMethod = LinkMovementMethod.getInstance()
            val fullText = bindingOf().profileInfoText.text.toString()
            val learnMore =
                resources?.getString(R.string.url_link_privacy_policy) ?: ""
            bindingOf().profileInfoText.text =
                fullText.withClickableLink(learnMore) {
                    // Takes the first loaded term whose type is "Privacy Policy". Non-empty
                    // content is pushed as a document screen; otherwise the navigation handler
                    // opens its privacy screen for "privacy.html".
                    val privacyPolicy = termsViewModel.getTerms().find {
                        it.type == "Privacy Policy"
                    }
                    val privacyPolicyContent = privacyPolicy?.content
                    if (privacyPolicyContent?.isNotEmpty() == true) {
                        val rendering = DocumentController.newInstance(privacyPolicyContent)
                        router.pushController(RouterTransaction.with(rendering).withDefaultChangeHandler())
                    } else {
                        mainNavigationHandler.showPrivacyPolicyScreen(router, "privacy.html")
                    }
                }
        }
    }

    /**
     * A false result does nothing here. On success the tracker gets the latest user and a toast
     * confirms the update, but only while an activity is attached. Setup mode then leaves the
     * screen: a verified phone goes through navigateFromProfile, and an unverified one goes
     * straight home.
     */
    private fun onProfileUpdateResult(result: Boolean, args: Bundle) {
        if (result) {
            viewModel.user.value?.let { intercomHelper.onUserUpdated(it) }
            activity?.let { activity ->
                val message = ToastMessage.create(
                    activity.resources.getString(
                        R.string.profile_updated
                    )
                )
                CustomToast(activity).setMessage(message).show()
                hideKeyboard()
                if (args.getBoolean(
                        SETUP_PROFILE_SCREEN_DURING_ONBOARDING
                    )
                ) {
                    if (viewModel.isPhoneVerified()) {
                        onBoardingNavigationEventHandler.navigateFromProfile(router, this, false)
                    } else {
                        onBoardingNavigationEventHandler.navigateToHome(router)
                    }
                }
            }
        }
    }

    /**
     * Names are read from the fields when the save runs and become null if the view is gone. The
     * returned stream is observed with profileUpdateObserver.
     */
    private fun updateUser(phone: String?, email: String) {
        viewModel
            .updateUser(
                UserService.UserUpdates(
                    firstName = view?.findViewById<EditText>(R.id.v_onboarding_first_name)?.text?.textString(),
                    lastName = view?.findViewById<EditText>(R.id.v_onboarding_last_name)?.text?.textString(),
                    phone = phone,
                    email = email
                )
            )
            .reObserve(this, profileUpdateObserver)
    }

    /**
     * Builds the dialog from a custom error layout whose title and message views are forced
     * non-null, so the layout must contain both ids. Cancel calls cancel, which also dismisses.
     * Delete dismisses first and then starts deleteAccount.
     */
    private fun showDeleteAccountDialog() {
        val ctx = activity
        if (ctx != null) {
            val brand = getString(R.string.perk_navigation)
            val message = ctx.resources.getString(R.string.profile_delete_account_description, brand)
            val title = getString(R.string.profile_delete_account_title)
            val view = LayoutInflater.from(ctx).inflate(R.layout.view_error_dialog, null).apply {
                (findViewById<TextView>(R.id.v_dialog_title))!!.text = title
                (findViewById<TextView>(R.id.v_dialog_message))!!.text = message
            }
            val dialog = AlertDialogBuilder(ctx)
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(R.string.delete) { dialog, _ ->
                    dialog.dismiss()
                    deleteAccount()
                }
                .create()
            // When the dialog shows, both buttons are made focusable, even in touch mode, and take
            // the focus background while focused, so keyboard or D-pad users can see which button
            // is active.
            dialog.setOnShowListener {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                val focusDrawable = ContextCompat.getDrawable(
                    ctx,
                    R.drawable.focus_alpha_button_background
                )

                val focusListener = View.OnFocusChangeListener { v, hasFocus ->
                    v.background = if (hasFocus) focusDrawable else null
                }

                positiveButton.onFocusChangeListener = focusListener
                negativeButton.onFocusChangeListener = focusListener
                positiveButton.isFocusable = true
                positiveButton.isFocusableInTouchMode = true
                negativeButton.isFocusable = true
                negativeButton.isFocusableInTouchMode = true
            }
            // The flag is set before show, and the dismiss listener clears it for both buttons and
            // for back or outside taps, since cancelling also dismisses.
            deleteDialogShown = true
            dialog.setOnDismissListener {
                deleteDialogShown = false
            }
            dialog.show()
        }
    }

    /**
     * Uses plain observe, so each call adds one more observer. LOADING shows the spinner on the
     * save button, SUCCESS signs out, and ERROR stops the spinner and shows a toast. A null status
     * is ignored.
     */
    private fun deleteAccount() {
        viewModel
            .deleteAccount()
            .observe(this) {
                when (it?.status) {
                    Status.SUCCESS -> signOut()
                    Status.ERROR -> {
                        bindingOf().save.setLoading(false)
                        showToast(R.string.toast_error_text)
                    }
                    Status.LOADING -> {
                        bindingOf().save.setLoading(true)
                    }
                    else -> {
                        // no op
                    }
                }
            }
    }

    /**
     * The view model session is cleared first. Cancelling work and going to login need an
     * activity, so without one only the session is cleared.
     */
    private fun signOut() {
        viewModel.signOut()
        activity?.let {
            WorkManager
                .getInstance(it)
                .cancelAllWork()
            mainNavigationHandler.navigateToLogin(it)
        }
    }

    /**
     * Looks the loading button up by id on every change; without a view the state is dropped.
     */
    private fun setLoadingState(isLoading: Boolean) {
        view?.findViewById<LoadingButton>(R.id.vButtonSubmit)?.setLoading(isLoading)
    }

    /**
     * Inflates the profile layout; the binding delegate binds it through ViewProfileBinding::bind.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View = inflater.inflate(R.layout.view_profile, container, false)

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        hideKeyboard()
    }

    override fun onBackPressed() {
        // In setup mode, leaving this screen signs the user out and the base back handling is
        // not called.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            signOut()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Registers with Analytics on every attach, not just the first.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        Analytics.register(this)
    }

    companion object {
        /**
         * Only the key's presence matters: newInstance writes it only when setupMode is true, so a
         * normal-mode bundle stays empty, which bindUser's emptiness check relies on.
         */
        private const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"

        fun newInstance(setupMode: Boolean = false) =
            ProfileController(
                Bundle().apply {
                    if (setupMode) {
                        putBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING, setupMode)
                    }
                }
            )
    }

    /**
     * Only normal mode inflates the sign-out menu and tints its icon. The click listener is set in
     * both modes, and in setup mode every item goes to the superclass handler.
     */
    override fun setupToolbar(toolbar: Toolbar, showBack: Boolean) {
        super.setupToolbar(toolbar, showBack)
        if (!args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            toolbar.inflateMenu(R.menu.signout)
            toolbar.menu.findItem(R.id.menu_logout).icon?.setTint(
                ContextCompat.getColor(activity as Context, R.color.tomatoRed)
            )
        }
        toolbar.setOnMenuItemClickListener(::onMenuItemClicked)
    }

    /**
     * The logout item opens a confirmation dialog instead of signing out at once; other items go
     * to the superclass.
     */
    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {
        return if (menuItem.itemId == R.id.menu_logout) {
            showSignOutDialog()
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Same pattern as the delete dialog: the flag is set before show and cleared on dismiss, so
     * onViewCreated can reopen the dialog. Yes dismisses and then signs out.
     */
    private fun showSignOutDialog() {
        val ctx = activity
        if (ctx != null) {
            val title = getString(R.string.sign_out)
            val message = getString(R.string.are_you_sure_sign_out)

            val dialog = AlertDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    signOut()
                }
                .create()

            // Highlight the focused dialog button
            dialog.setOnShowListener {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                val focusDrawable = ContextCompat.getDrawable(
                    ctx,
                    R.drawable.focus_alpha_button_background
                )

                val focusListener = View.OnFocusChangeListener { v, hasFocus ->
                    v.background = if (hasFocus) focusDrawable else null
                }

                positiveButton.onFocusChangeListener = focusListener
                negativeButton.onFocusChangeListener = focusListener
            }
            signOutDialogShown = true
            dialog.setOnDismissListener {
                signOutDialogShown = false
            }

            dialog.show()
        }
    }

    /**
     * A null ISO, from a picker closed without a choice, changes nothing. Otherwise the ISO kept
     * for the next picker launch, the flag image and the phone field's region are all updated
     * together.
     */
    override fun onCountrySelected(iso: String?) {
        if (iso != null) {
            currentCountryISO = iso
            bindingOf().phone.countryButtonImage.setImageDrawable(
                getFlagDrawable(activity as Context, iso)
            )
            bindingOf().phone.phoneNumber.iso = iso
        }
    }

}
