/*
 * Adds a new payment card or edits a stored one, choosing the mode by whether the "ID" argument is
 * zero. onViewCreated wires the view model's LiveData observers, and the config observer switches
 * the billing fields and the tokenized save path on or off. saveCard validates the form and routes
 * to editCard or addCard; addCard either saves the raw details or first requests a payment token
 * and then saves without PCI data. Every save result reaches onCardSaveResult, whose success path
 * plays brand-specific branding and then lets onCardSaved publish the card and leave the screen.
 * The toolbar delete item runs a chain of checks: open sessions, then wallet reload (with
 * updateObriNix when a wallet matches), then deleteCard.
 */
package io.parking.core.ui.scenes.payments.card

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.SpannableString
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.text.isDigitsOnly
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.payments.CardPaymentTokenService
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.utils.PreferenceStore
import app.binding.CardFormBinding
import io.parking.core.utils.viewBinding

import java.util.Locale

import javax.inject.Inject

import M9.f_2
import M9.k_2
import O9.a_2
import O9.b_2
import ui.base.BaseFragment
import app.payments.view.CardBrand
import app.payments.view.CardListSharedViewModel
import app.payments.view.fromBin
import app.payments.view.formatExpiry
import app.payments.view.getBrandIcon
import cards.isExpiryDateExpired
import di.Injector
import extensions.editorActions
import dialogs.CardSaveWarningController
import extensions.hideKeyboard
import extensions.playDiscoverBranding
import extensions.playSensoryBranding
import extensions.plusAssign
import extensions.setColor
import extensions.showKeyboard
import extensions.throttledClicks
import extensions.toCleanString
import navigation.MainNavigationEventHandler
import navigation.NavigationEventHandler
import app.display.SelectedPaymentSharedViewModel
import region.StatePickerController
import transitions.withTransition
import vehicle.VehicleViewModel

/**
 * All arguments come from the Bundle built in newInstance, and each flag is read from args at the
 * moment it is needed rather than being cached, except quoteId.
 */
class CardEditController(args: Bundle) : BaseFragment(args) {
    @Inject
    lateinit var onBoardingNavigationEventHandler: NavigationEventHandler

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    /**
     * Set in onViewCreated; a stored 0 counts as absent, so navigateAfterSave then falls back to
     * setPaymentAdded instead of navigating to a quote.
     */
    private var quoteId: Long? = null

    /**
     * False until configObserver receives a SUCCESS config; when true, new cards go through the
     * token request and edits go through updateCardWithBilling.
     */
    private var targetStatePaymentsEnabled = false
    /**
     * Controls billing field visibility in onBillingFieldsChanged, their validation in
     * validateFields, and whether their values are read on save.
     */
    private var targetStateBillingEnabled = false
    /**
     * showSaveError pushes the warning screen only when this is true and cardSaveWarningMessage is
     * non-null.
     */
    private var cardSaveWarningMessageEnabled = false
    private var cardSaveWarningMessage: String? = null

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    @Inject
    lateinit var viewModel: CardViewModel

    /**
     * Both shared view models are fetched from the activity scope in onCreated, so other screens
     * of the same activity see the values this screen sets.
     */
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    private lateinit var selectedPaymentSharedViewModel: SelectedPaymentSharedViewModel

    @Inject
    lateinit var vehicleViewModel: VehicleViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override val screenName: String = "account_card"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.layout_add_card, container, false)

    /**
     * Bound from the view inflated in onCreateView.
     */
    private val addCardBinding by viewBinding(CardFormBinding::bind)

    companion object {
        // Divides the screen width (portrait) or height (landscape) to size each card brand icon;
        // a 1080 px wide portrait screen gives 1080 / 8 = 135 px square icons.
        const val CARD_TYPE_LIMIT = 8


        // Null arguments are left out of the Bundle, so getLong later returns 0 and getString
        // returns null for them; an ID of 0 is what selects add mode.
        fun newInstance(
            quoteId: Long? = null,
            acceptedCardTypes: String? = null,
            fromSessionCreation: Boolean = false,
            fromPurchaseWallet: Boolean = false,
            fromWalletReload: Boolean = false,
            fromCardCheckout: Boolean = false,
            fromCardList: Boolean = false,
            fromObriNix: Boolean = false,
            fromEvCharging: Boolean = false,
            fromPurchaseGatedWallet: Boolean = false,
            fromPurchaseEvChargingWallet: Boolean = false,
            id: Long? = null,
            setupProfileScreenDuringOnboarding: Boolean = false,
            isWalletOnly: Boolean = false
        ) = CardEditController(Bundle().apply {
            putBoolean("FROM_SESSION_CREATION", fromSessionCreation)
            putBoolean("FROM_PURCHASE_WALLET", fromPurchaseWallet)
            putBoolean("FROM_WALLET_RELOAD", fromWalletReload)
            putBoolean("FROM_CARD_CHECKOUT", fromCardCheckout)
            putBoolean("FROM_CARD_LIST", fromCardList)
            // fromObriNix is stored under the "FROM_GATED_PARKING" key.
            putBoolean("FROM_GATED_PARKING", fromObriNix)
            putBoolean("FROM_EV_CHARGING", fromEvCharging)
            putBoolean("FROM_PURCHASE_GATED_WALLET", fromPurchaseGatedWallet)
            putBoolean("FROM_PURCHASE_EV_CHARGING_WALLET", fromPurchaseEvChargingWallet)
            // Expected to be a JSON array of strings, because loadAcceptedCardTypes parses it with
            // Gson as List<String>.
            acceptedCardTypes?.let { putString("ACCEPTED_CARD_TYPES_FROM_QUOTE", it) }
            quoteId?.let { putLong("QUOTE_ID", it) }
            id?.let { putLong("ID", it) }
            putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileScreenDuringOnboarding)
            putBoolean("IS_WALLET_ONLY", isWalletOnly)
        })
    }

    /**
     * Mirrors the view model's loadingState onto the save button's spinner.
     */
    private val loadingObserver = Observer<Boolean> {
        addCardBinding.loadingButton.setLoading(it)
    }

    /**
     * Loading is switched off before the code is examined, so codes outside the listed cases (for
     * example 422) end the spinner with no message; 500 to 599 go through showSaveError so the
     * configured warning can appear.
     */
    private val errorCodeObserver = Observer<Int> {
        viewModel.loadingState.postValue(false)
        when (it) {
            in 500..599 -> showSaveError()
            409 -> showToast(R.string.card_already_used)
            404, 400 -> showToast(R.string.invalid_quote)
            403 -> showToast(R.string.reservation_not_tied_to_user)
        }
    }

    /**
     * Non-SUCCESS statuses are ignored, so the flags keep their previous values; flags missing
     * from the config read as false because of the == true comparisons.
     */
    private val configObserver = Observer<Resource<AppConfig>> { config ->
        if (config.status == Status.SUCCESS) {
            val data = config.data

            // setSaving is called only when the flag is present; the resulting savingState shows
            // or hides the header and the default-card toggle.
            data?.featureFlags?.obriNixEnabled?.let { feature ->
                viewModel.setSaving(feature)
            }

            targetStatePaymentsEnabled = data?.featureFlags?.targetStatePaymentsEnabled == true
            targetStateBillingEnabled = data?.featureFlags?.targetStateBillingEnabled == true
            // Runs on each successful config so field visibility always follows the latest billing
            // flag.
            onBillingFieldsChanged()
            cardSaveWarningMessageEnabled = data?.cardSaveWarningFlags?.cardSaveWarningMessageEnabled == true
            cardSaveWarningMessage = data?.cardSaveWarningFlags?.cardSaveWarningMessage
        }
    }

    /**
     * Injection has to come before the second lookup, which needs the injected viewModelFactory;
     * without an activity both lookups throw.
     */
    override fun onCreated() {
        super.onCreated()
        Injector.inject(this)
        // This view model uses the default factory, while SelectedPaymentSharedViewModel below
        // uses the injected one.
        cardListSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        selectedPaymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(addCardBinding.toolbar)
        viewModel.settings.reObserve(this, configObserver)
        // Bundle.getLong returns 0 when "ID" was never put, which is the add-mode case.
        val id = args.getLong("ID")
        if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            addCardBinding.labelText.text = resources?.getString(2131952931, getString(2131951675))
            addCardBinding.labelText.isVisible = true
        }
        if (id == 0L) {
            // Add mode makes validateFields require a card number of at least 10 characters and a
            // 3 or 4 digit CVV.
            viewModel.isEditMode = false
            addCardBinding.cvvHelpHint.isVisible = false
            addCardBinding.textTitle.text = activity?.getString(2131951656)
            // Accepted card type icons are only loaded when adding; in edit mode their container
            // is hidden below.
            loadAcceptedCardTypes(view)
        } else {
            addCardBinding.textTitle.text = activity?.getString(2131951885)
            // In edit mode the CVV field gets a placeholder and is disabled, and validateFields
            // skips the CVV check.
            addCardBinding.fieldText1.setText("***")
            addCardBinding.fieldText1.isEnabled = false
            addCardBinding.addressLayout.isVisible = false
            viewModel.cardResource.observe(this, Observer { resource ->
                when (resource?.status) {
                    Status.SUCCESS -> {
                        resource.data?.let { bindCard(it) }
                        addCardBinding.progressBar.isVisible = false
                        addCardBinding.scrollView.isVisible = true
                        // After a state restore the toggle keeps the user's choice instead of
                        // being reset to the stored default flag.
                        if (!isStateRestored()) {
                            addCardBinding.toggleSwitch.isChecked = resource.data?.isDefault ?: false
                        }
                    }
                    Status.ERROR -> {
                        // A 404 means the card no longer exists, so the screen shows a message and
                        // closes without binding anything.
                        if (resource.error?.code == 404) {
                            showToast(2131951927)
                            onBackPressed()
                            return@Observer
                        }
                        // For other errors any cached card data is still bound; only when there is
                        // none does the screen show an error and close.
                        resource.data?.let { bindCard(it) } ?: run {
                            showGenericError()
                            onBackPressed()
                        }
                    }
                    Status.LOADING -> {
                        addCardBinding.scrollView.isInvisible = true
                        addCardBinding.progressBar.isVisible = true
                    }
                    else -> Unit
                }
            })
            // The card id is set after the observer is registered, so the LOADING state that
            // follows reaches it.
            viewModel.setCardId(id)
        }
        viewModel.savingState.observe(this, Observer { visible ->
            addCardBinding.headerText.isVisible = visible
            addCardBinding.toggleSwitch.isVisible = visible
        })
        addCardBinding.loadingButton.button?.setOnClickListener { saveCard() }
        // A missing QUOTE_ID reads as 0, which is stored as null.
        quoteId = if (args.getLong("QUOTE_ID") != 0L) args.getLong("QUOTE_ID") else null
        disposables += addCardBinding.summaryLayout.throttledClicks().subscribe {
            openStatePicker()
        }
        disposables += addCardBinding.cvvTextInput.editorActions().subscribe { actionId ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // In portrait, the IME Next action on cvvTextInput opens the state picker by
                // clicking summaryLayout; in landscape it only hides the keyboard.
                if (resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    addCardBinding.summaryLayout.performClick()
                    return@subscribe
                }
                addCardBinding.cvvTextInput.hideKeyboard(activity as Context)
            }
        }
        // Next on the nickname field hides the keyboard and saves; returning true consumes the
        // action, false leaves other actions to default handling.
        addCardBinding.fieldText4.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard()
                saveCard()
                true
            } else {
                false
            }
        }
        addCardBinding.fieldText4.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                saveCard()
                true
            } else {
                false
            }
        }
        viewModel.loadingState.reObserve(this, loadingObserver)
        viewModel.errorCodeData.reObserve(this, errorCodeObserver)
        // The header is shown when the account has more than one card or when adding; editing the
        // only card hides it.
        viewModel.cardsResource.observe(this, Observer { resource ->
            addCardBinding.headerLayout.isVisible = (resource.data?.size ?: 0) > 1 || id == 0L
        })
        // summaryText holds the state's string form, which addCardWithPaymentToken and editCard
        // later parse for the code inside parentheses.
        vehicleViewModel.selectedState.observe(this, Observer { state ->
            addCardBinding.summaryText.text = state.toString()
        })
        adjustLayoutForFontScale()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    /**
     * The key and editor listeners are cleared before super tears the view down.
     */
    override fun onDestroyView(view: View) {
        addCardBinding.fieldText4.setOnEditorActionListener(null)
        addCardBinding.fieldText4.setOnKeyListener(null)
        super.onDestroyView(view)
    }

    override fun setupToolbar(toolbar: Toolbar, showBack: Boolean) {
        super.setupToolbar(toolbar, showBack)
        val id = args.getLong("ID")
        // The delete menu appears only in edit mode and not when the screen was opened from
        // onboarding, wallet reload or card checkout.
        if (id != 0L && !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING") &&
            !args.getBoolean("FROM_WALLET_RELOAD") && !args.getBoolean("FROM_CARD_CHECKOUT")
        ) {
            toolbar.inflateMenu(2131689475)
            // Upper-casing with Locale.ROOT keeps the menu title the same on every device locale.
            val title = SpannableString(getString(2131951858).uppercase(Locale.ROOT))
            title.setColor(activity as Context, 2131099774)
            toolbar.menu.findItem(2131361862).title = title
            toolbar.setOnMenuItemClickListener { item ->
                if (item.itemId == 2131361862) {
                    // Starts the delete chain; the card is only deleted after the open-session and
                    // wallet checks pass.
                    checkOpenSessions(id)
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
        }
    }

    /**
     * Shows or hides every billing field together; the title, note and button text are changed
     * only while billing is enabled.
     */
    private fun onBillingFieldsChanged() = with(addCardBinding) {
        fieldRow2.isVisible = targetStateBillingEnabled
        addressTextLayout.isVisible = targetStateBillingEnabled
        ccnameTextLayout.isVisible = targetStateBillingEnabled
        cvvTextLayout.isVisible = targetStateBillingEnabled
        summaryLayout.isVisible = targetStateBillingEnabled
        if (targetStateBillingEnabled) {
            val isFromWalletReload = args.getBoolean("FROM_WALLET_RELOAD")
            // Wallet reload is checked first, so when both wallet reload and card checkout flags
            // are set the reload title wins.
            if (isFromWalletReload) {
                textTitle.text = activity?.getString(R.string.wallet_header_reload)
            } else if (args.getBoolean("FROM_CARD_CHECKOUT")) {
                textTitle.text = activity?.getString(R.string.not_in_parking_session)
            }
            // Both the wallet reload and card checkout flows show the support note and relabel the
            // button; every other flow hides the note and uses the save label.
            if (args.getBoolean("FROM_WALLET_RELOAD") || args.getBoolean("FROM_CARD_CHECKOUT")) {
                noteText.isVisible = true
                noteText.text = activity?.getString(R.string.billing_info_contact_support_text)
                loadingButton.setButtonText(activity?.getString(R.string.not_in_parking_session))
            } else {
                noteText.isVisible = false
                loadingButton.setButtonText(activity?.getString(R.string.global_save_text))
            }
        }
    }

    private fun showSaveError() {
        // When the warning is enabled but no message arrived, the generic toast is shown instead
        // of an empty warning screen.
        if (cardSaveWarningMessageEnabled) {
            cardSaveWarningMessage?.let {
                router.pushController(RouterTransaction.with(CardSaveWarningController.newInstance(it)))
            } ?: showToast(R.string.question_default_error)
            return
        }
        showToast(R.string.question_default_error)
    }

    /**
     * Handles the LiveData of every add and edit request; the screen stays open on success until
     * the branding callback calls onCardSaved.
     */
    private fun onCardSaveResult(resource: Resource<Card>?) {
        when (resource?.status) {
            Status.LOADING -> {
                addCardBinding.loadingButton.setLoading(true)
                activity?.let { addCardBinding.fieldText4.hideKeyboard(it) }
            }
            Status.ERROR -> {
                addCardBinding.loadingButton.setLoading(false)
                // The failure event is logged for every error, including codes that get no toast
                // below, such as 403 or a null code.
                analytics().logEvent(
                    "account_card_save_failed",
                    bundleOf("code" to resource.error?.code, "message" to resource.message)
                )
                when (resource.error?.code) {
                    in 500..599 -> showSaveError()
                    409 -> showToast(R.string.card_already_used)
                    404, 400 -> showToast(R.string.invalid_quote)
                }
            }
            Status.SUCCESS -> {
                // On success the branding runs first, and onCardSaved is called from its
                // completion callback.
                showSensoryBranding(resource)
            }
            else -> Unit
        }
    }

    private fun showSensoryBranding(resource: Resource<Card>) {
        // equals on the nullable type is case-sensitive and false for null, so "Mastercard" or a
        // null type falls through to the later branches.
        if (resource.data?.type.equals("mastercard")) {
            addCardBinding.sensoryBrandingView.isVisible = false
            addCardBinding.videoLayout.isVisible = false
            addCardBinding.sonicView.isVisible = true
            showMastercardSensory(resource)
            return
        }
        // Any type other than "discover" or "diners", including null, plays the generic sensory
        // branding; for example "visa" goes here, and "discover" skips to the video below.
        if (!resource.data?.type.equals("discover") && !resource.data?.type.equals("diners")) {
            addCardBinding.sonicView.isVisible = false
            addCardBinding.videoLayout.isVisible = false
            addCardBinding.sensoryBrandingView.playSensoryBranding(activity, resource.data) {
                onCardSaved(resource)
            }
            return
        }
        addCardBinding.sonicView.isVisible = false
        addCardBinding.sensoryBrandingView.isVisible = false
        addCardBinding.videoLayout.isVisible = true
        addCardBinding.videoView.playDiscoverBranding(activity) {
            onCardSaved(resource)
        }
    }

    // Plays the prepared Mastercard animation, then continues with the saved card
    private fun playMastercardSonic(resource: Resource<Card>) {
        sonicController.q(
            addCardBinding.sonicView,
            object : a_2 {
                override fun a(i_1: Int) {
                    onCardSaved(resource)
                }
            }
        )
    }

    /**
     * The Int passed to the callback is ignored, so playMastercardSonic starts whatever value it
     * reports.
     */
    private fun showMastercardSensory(it: Resource<Card>) {
        // The callback of this call starts playMastercardSonic, so the card is handled only after both
        // callbacks have fired.
        sonicController.w(k_2.SOUND_AND_ANIMATION, "securedby", f_2.PRODUCTION, sonicMerchant, false, activity as Context, object : b_2 {
            override fun a(i_1: Int) {
                playMastercardSonic(it)
            }
        })
    }

    /**
     * The first matching branch wins, so a screen opened with both FROM_CARD_CHECKOUT and
     * FROM_WALLET_RELOAD only selects the card for checkout; every branch ends with onBackPressed.
     */
    private fun onCardSaved(resource: Resource<Card>) {
        if (args.getBoolean("FROM_CARD_CHECKOUT")) {
            resource.data?.let {
                selectedPaymentSharedViewModel.setSelectedCard(it)
                selectedPaymentSharedViewModel.setCardSelected(true)
            }
        } else if (args.getBoolean("FROM_WALLET_RELOAD")) {
            selectedPaymentSharedViewModel.setCardSelected(true)
        } else if (viewModel.isPickingCard) {
            // When picking a card, the saved card is published through savedCard instead of
            // refreshing the card list.
            viewModel.savedCard.value = resource.data
        } else if (!args.getBoolean("FROM_PURCHASE_WALLET") && !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING") &&
            !args.getBoolean("FROM_PURCHASE_GATED_WALLET") && !args.getBoolean("FROM_PURCHASE_EV_CHARGING_WALLET")
        ) {
            // Setting the flag asks the card list screen to reload; purchase and onboarding flows
            // skip this and navigate instead.
            cardListSharedViewModel.flag.value = true
        } else {
            navigateAfterSave(resource)
        }
        onBackPressed()
    }

    /**
     * Stores the saved card as the selected payment, then follows the first matching flow flag and
     * returns; without a quoteId both quote branches fall back to setPaymentAdded.
     */
    private fun navigateAfterSave(resource: Resource<Card>) {
        resource.data?.let { selectedPaymentSharedViewModel.setSelectedCard(it) }
        if (args.getBoolean("FROM_CARD_LIST")) {
            selectedPaymentSharedViewModel.setPaymentAdded(true)
            return
        }
        if (args.getBoolean("FROM_PURCHASE_GATED_WALLET")) {
            mainNavigationEventHandler.navigateToGatedWallet(router, this, true)
            return
        }
        if (args.getBoolean("FROM_PURCHASE_EV_CHARGING_WALLET")) {
            mainNavigationEventHandler.navigateToEvChargingWallet(router, this, true)
            return
        }
        if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            onBoardingNavigationEventHandler.navigateAfterCardAdded(router, this, true)
            return
        }
        if (args.getBoolean("IS_WALLET_ONLY")) {
            quoteId?.let {
                mainNavigationEventHandler.navigateToWalletQuote(router, it, this, true, true)
            } ?: selectedPaymentSharedViewModel.setPaymentAdded(true)
        } else {
            quoteId?.let {
                mainNavigationEventHandler.navigateToQuote(router, it, this, true, true)
            } ?: selectedPaymentSharedViewModel.setPaymentAdded(true)
        }
    }

    /**
     * Large font means a font scale above 1.4 in portrait: 1.5 in portrait stacks the expiry and
     * CVV row vertically, while 1.5 in landscape or 1.3 in portrait keeps it horizontal; a missing
     * configuration counts as scale 1.0 and not portrait.
     */
    private fun adjustLayoutForFontScale() {
        val configuration = activity?.resources?.configuration
        val isLargeFont = (configuration?.fontScale ?: 1.0f) > 1.4f &&
            configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
        addCardBinding.ziptextSpace.isVisible = !isLargeFont
        val expAndCvvLayout = addCardBinding.expirationRow
        if (isLargeFont) {
            expAndCvvLayout.orientation = LinearLayout.VERTICAL
            resources?.let {
                // In the stacked layout the CVV input gets extra bottom padding so it does not sit
                // directly against the next row.
                val bottomPadding = it.getDimensionPixelSize(2131166176)
                val cvvCodeInputLayout = addCardBinding.fieldTextLayout1
                cvvCodeInputLayout.setPadding(
                    cvvCodeInputLayout.paddingLeft,
                    cvvCodeInputLayout.paddingTop,
                    cvvCodeInputLayout.paddingRight,
                    bottomPadding
                )
            }
        }
    }

    /**
     * The number cannot be edited, so its layout is hidden and only the brand icon and "*" plus
     * the tail digits are shown in cvvHelpHint.
     */
    private fun bindCard(cardData: Card) {
        val cardNameInfo = getBrandIcon(cardData, activity as Context)
        addCardBinding.cvvHelpHint.setCompoundDrawablesWithIntrinsicBounds(cardNameInfo, null, null, null)
        addCardBinding.cvvHelpHint.text = "*${cardData.tail}"
        addCardBinding.creditCardLayout.isVisible = false
        // After a restore the user's typed values are kept; only an empty state field is filled
        // from the card.
        if (!isStateRestored()) {
            addCardBinding.fieldText4.setText(cardData.name)
            addCardBinding.ziptextText.setText(cardData.postalCode)
            addCardBinding.expirationText.setText(formatExpiry(cardData))
            if (targetStateBillingEnabled) {
                // If any of the below fields is null, do nothing
                val address = cardData.address
                val city = cardData.city
                val state = cardData.state
                if (address != null && city != null && state != null) {
                    addCardBinding.addressText.setText(address)
                    // The card's city is written into cvvTextInput, which is the same field read
                    // as city on save and validated as city.
                    addCardBinding.cvvTextInput.setText(city)
                    addCardBinding.summaryText.text = state
                }
                val firstName = cardData.firstName
                val lastName = cardData.lastName
                if (firstName != null && lastName != null) {
                    addCardBinding.fieldText2.setText(firstName)
                    addCardBinding.fieldText3.setText(lastName)
                }
                // address2 is set on its own, even when the address, city and state block above
                // was skipped.
                cardData.address2?.let { addCardBinding.ccnameText.setText(it) }
            }
        } else if (targetStateBillingEnabled && addCardBinding.summaryText.text.isNullOrEmpty() && cardData.state != null) {
            addCardBinding.summaryText.text = cardData.state
        }
        // An expired card only gets an error on the expiry field; it is still bound and the user
        // can enter a new date.
        if (cardData.isExpired()) {
            addCardBinding.expirationTextLayout.error = activity?.getString(2131952048)
        }
    }

    /**
     * The quote's JSON list takes priority; when it is absent or empty, the list comes from the
     * view model as a comma-separated string, so "visa,mastercard" becomes ["visa", "mastercard"].
     */
    private fun loadAcceptedCardTypes(view: View) {
        var acceptedCardTypes: List<String> = args.getString("ACCEPTED_CARD_TYPES_FROM_QUOTE")?.let {
            Gson().fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
        } ?: emptyList()
        if (acceptedCardTypes.isNotEmpty()) {
            showCardTypesFromList(acceptedCardTypes, view)
            return
        }
        viewModel.acceptedCardTypes.observe(this, Observer { resource ->
            resource.data?.let {
                acceptedCardTypes = it.acceptedCardTypes.split(",")
                showCardTypesFromList(acceptedCardTypes, view)
            }
        })
    }

    private fun addCard(number: String, cvv: Int, expiryMonth: Int, expiryYear: Int, postalCode: String, nickname: String?, deviceSessionId: String?, isDefaultCard: Boolean) {
        // When target state payments are enabled, the card is tokenized before saving. Otherwise
        // the raw details go to the view model's addCard.
        when (targetStatePaymentsEnabled) {
            true -> {
                addCardWithPaymentToken(number, cvv, expiryMonth, expiryYear, postalCode, nickname, deviceSessionId, isDefaultCard)
            }
            else -> {
                addCardWithNumber(number, cvv, expiryMonth, expiryYear, postalCode, nickname, deviceSessionId, isDefaultCard)
            }
        }
    }

    /**
     * The non-PCI save result goes through the same onCardSaveResult handling as the other saves.
     */
    private fun saveNonPciCard(paymentTokenRequest: CardService.AddCardNonPCI) {
        viewModel.addCardNonPci(paymentTokenRequest).observe(this, Observer { onCardSaveResult(it) })
    }

    // Tokenizes the card with the billing details first, then stores the card without PCI data
    private fun addCardWithPaymentToken(number: String, cvv: Int, expiryMonth: Int, expiryYear: Int, postalCode: String, nickname: String?, deviceSessionId: String?, isDefaultCard: Boolean) {
        var firstName: String? = null
        var lastName: String? = null
        var address1: String? = null
        var address2: String? = null
        var city: String? = null
        var state: String? = null
        var country: String? = null
        // Without billing enabled every billing value stays null and is sent as an empty string in
        // the token request.
        if (targetStateBillingEnabled) {
            firstName = addCardBinding.fieldText2.text.toString()
            lastName = addCardBinding.fieldText3.text.toString()
            address1 = addCardBinding.addressText.text.toString()
            address2 = addCardBinding.ccnameText.text.toString()
            city = addCardBinding.cvvTextInput.text.toString()
            val stateText = addCardBinding.summaryText.text.toString()
            // The state code is taken from between the parentheses and the country from after ",
            // "; for "Ontario (ON), CA" this gives "ON" and "CA", and without a ", " the country
            // defaults to "US".
            state = stateText.substringAfter("(").substringBefore(")")
            val stateParts = stateText.split(", ")
            country = if (1 < stateParts.size) stateParts[1] else "US"
        }
        // Loading is switched on before the token request and switched off when the token result
        // arrives.
        viewModel.loadingState.postValue(true)
        val billingAddress = CardPaymentTokenService.BillingAddress(address1 ?: "", city ?: "", country ?: "", postalCode, state ?: "")
        val billingInfo = CardPaymentTokenService.BillingInfo(billingAddress, firstName ?: "", lastName ?: "")
        val paymentData = CardPaymentTokenService.CardPaymentData(
            deviceSessionId,
            billingInfo,
            number,
            addCardBinding.fieldText1.text.toString(),
            expiryMonth.toString(),
            "20$expiryYear"
        )
        // Observers left from an earlier save attempt are removed so a single token result does
        // not start more than one save.
        viewModel.cardTokenData.removeObservers(this)
        // LiveData hands its current value to a newly added observer while the owner is active;
        // the flag is still false at that point, so a stale token from an earlier request is
        // dropped.
        var tokenRequested = false
        viewModel.cardTokenData.observe(this, Observer { token ->
            if (!tokenRequested) return@Observer
            viewModel.loadingState.postValue(false)
            // A null token shows the generic error and nothing is saved.
            if (token == null) {
                showGenericError()
                return@Observer
            }
            // The brand comes from the number's BIN, and only the first five and last four digits
            // are sent; for 4111111111111111 these are "41111" and "1111", and validation
            // guarantees at least 10 characters in add mode.
            val paymentTokenRequest = CardService.AddCardNonPCI(
                token,
                fromBin(number).name.lowercase(Locale.ROOT),
                expiryMonth.toString(),
                expiryYear.toString(),
                number.substring(0, 5),
                number.takeLast(4),
                firstName,
                lastName,
                address1,
                address2,
                city,
                state,
                postalCode,
                nickname,
                isDefaultCard
            )
            saveNonPciCard(paymentTokenRequest)
        })
        tokenRequested = true
        viewModel.requestPaymentToken(paymentData, activity as Context)
    }

    /**
     * Sends the raw number and CVV to the view model; the result goes through onCardSaveResult.
     */
    private fun addCardWithNumber(number: String, cvv: Int, expiryMonth: Int, expiryYear: Int, postalCode: String, nickname: String?, deviceSessionId: String?, isDefaultCard: Boolean) {
        val result = viewModel.addCard(number, cvv, expiryMonth, expiryYear, null, postalCode, nickname, deviceSessionId, isDefaultCard)
        result.observe(this, Observer { onCardSaveResult(it) })
    }

    /**
     * Edits never send the number or CVV; billing values are sent only when both flags are on, and
     * the state code is parsed the same way as when adding, but no country is sent.
     */
    private fun editCard(expiryMonth: Int, expiryYear: Int, postalCode: String, nickname: String?, isDefaultCard: Boolean) {
        if (targetStatePaymentsEnabled) {
            var firstName: String? = null
            var lastName: String? = null
            var address1: String? = null
            var address2: String? = null
            var city: String? = null
            var state: String? = null
            if (targetStateBillingEnabled) {
                firstName = addCardBinding.fieldText2.text.toString()
                lastName = addCardBinding.fieldText3.text.toString()
                address1 = addCardBinding.addressText.text.toString()
                address2 = addCardBinding.ccnameText.text.toString()
                city = addCardBinding.cvvTextInput.text.toString()
                state = addCardBinding.summaryText.text.toString().substringAfter("(").substringBefore(")")
            }
            viewModel.updateCardWithBilling(expiryMonth, expiryYear, postalCode, nickname, firstName, lastName, address1, address2, city, state, isDefaultCard)
                .observe(this, Observer { onCardSaveResult(it) })
            return
        }
        viewModel.updateCard(expiryMonth, expiryYear, null, postalCode, nickname, isDefaultCard)
            .observe(this, Observer { onCardSaveResult(it) })
    }

    /**
     * Names are matched to CardBrand entries ignoring case, and names with no match are skipped
     * without leaving a gap.
     */
    private fun showCardTypesFromList(acceptedCardTypes: List<String>, view: View) {
        addCardBinding.addressLayout.isVisible = acceptedCardTypes.isEmpty().not()

        if (acceptedCardTypes.isNotEmpty()) {
            // Dynamically setup the card images with the given acceptedCardTypes
            addCardBinding.addressLayout.removeAllViews()

            val isLandScape = this@CardEditController.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
            val dimen = if (isLandScape) {
                Resources.getSystem().displayMetrics.heightPixels / CARD_TYPE_LIMIT
            } else {
                Resources.getSystem().displayMetrics.widthPixels / CARD_TYPE_LIMIT
            }

            // Margin between the card images
            val iconMargin = this@CardEditController.resources?.getDimension(R.dimen.wallet_item_card_brand_icon_margin_start)?.toInt() ?: 0

            acceptedCardTypes.forEachIndexed { index, cardType ->
                val cardBrand = CardBrand.entries.find { it.name.equals(cardType, ignoreCase = true) }
                if (cardBrand != null) {
                    val imageView =
                        ImageView(view.context).apply {
                            layoutParams = LinearLayout.LayoutParams(dimen, dimen).apply {
                                // Only icons after the first get the start margin, so the row
                                // begins flush with the container.
                                if (index > 0) {
                                    marginStart = iconMargin
                                }
                            }
                            setImageResource(cardBrand.icon)
                        }

                    addCardBinding.addressLayout.addView(imageView)
                }
            }
        }
    }

    /**
     * Only informs the user; the dialog's single button closes it and the card is not deleted.
     */
    private fun showOpenSessionsDialog() {
        val tempActivity = activity as AppCompatActivity
        val options = MaterialAlertDialogBuilder(tempActivity)
        options.setMessage(R.string.update_open_sessions_message)
        options.setPositiveButton(R.string.global_close_text) { dialog, _ ->
            dialog.cancel()
        }
        options.create().show()
    }

    /**
     * Each opening adds one more subscription to disposables; a selection stores the state in
     * vehicleViewModel, whose observer then updates summaryText.
     */
    private fun openStatePicker() {
        val statePicker = StatePickerController.newInstance(null, true)
        router.pushController(withTransition(RouterTransaction.with(statePicker), false))
        disposables += statePicker.selections().subscribe { state ->
            addCardBinding.ziptextText.showKeyboard()
            vehicleViewModel.selectState(state)
            router.popController(statePicker)
            // After the picker is popped, focus moves to the postal code field so entry can
            // continue.
            addCardBinding.ziptextText.requestFocus()
        }
    }

    /**
     * All error messages are cleared first, then every check runs so that all invalid fields show
     * their errors together, rather than stopping at the first failure.
     */
    private fun validateFields(): Boolean {
        clearErrors()
        val cardNumber = addCardBinding.cvvText.text.toString()
        var isValid = true
        // A card number shorter than 10 characters is rejected only when adding, since edits keep
        // the stored number.
        if (!viewModel.isEditMode && cardNumber.length < 10) {
            addCardBinding.creditCardLayout.error = activity?.getString(2131951937)
            isValid = false
        }
        val expiry = addCardBinding.expirationText.text.toString()
        if (expiry.isEmpty()) {
            addCardBinding.expirationTextLayout.error = activity?.getString(2131951932)
            isValid = false
        } else if (isExpiryDateExpired(expiry)) {
            addCardBinding.expirationTextLayout.error = activity?.getString(2131951940)
            isValid = false
        }
        if (targetStateBillingEnabled) {
            if (addCardBinding.fieldText2.text.toString().isEmpty()) {
                addCardBinding.fieldTextLayout2.error = activity?.getString(2131951934)
                isValid = false
            }
            if (addCardBinding.fieldText3.text.toString().isEmpty()) {
                addCardBinding.fieldTextLayout3.error = activity?.getString(2131951945)
                isValid = false
            }
            if (addCardBinding.addressText.text.toString().isEmpty()) {
                addCardBinding.addressTextLayout.error = activity?.getString(2131951924)
                isValid = false
            }
            if (addCardBinding.cvvTextInput.text.toString().isEmpty()) {
                addCardBinding.cvvTextLayout.error = activity?.getString(2131951929)
                isValid = false
            }
            if (addCardBinding.summaryText.text.isNullOrEmpty()) {
                // The state field has no input layout, so its error text is placed in summaryTitle
                // and also announced for accessibility.
                val stateProvinceError = addCardBinding.summaryTitle
                activity?.getString(2131951975)?.let {
                    stateProvinceError.text = it
                    stateProvinceError.announceForAccessibility(it)
                }
                isValid = false
            }
        }
        val postalCode = addCardBinding.ziptextText.text.toString()
        // Postal codes must be alphanumeric or spaces, 1 to 7 characters, with at most 6 once
        // spaces are removed: "K1A 0B1" passes, while "K1A-0B1" fails the pattern and "1234567"
        // has 7 characters without spaces.
        if (postalCode.isEmpty() || postalCode.length > 7 || postalCode.replace(" ", "").length > 6 ||
            !Regex("^[a-zA-Z0-9 ]*$").matches(postalCode)
        ) {
            addCardBinding.ziptextTextLayout.error = activity?.getString(2131951944)
            isValid = false
        }
        if (!viewModel.isEditMode) {
            val cvv = addCardBinding.fieldText1.text
            // The CVV must be 3 or 4 digits; this check returns false at once, but every earlier
            // check has already set its error.
            if (cvv.isNullOrEmpty() || cvv.isDigitsOnly().not() || cvv.length !in 3..4) {
                addCardBinding.fieldTextLayout1.error = activity?.getString(2131951939)
                return false
            }
        }
        return isValid
    }

    /**
     * summaryTitle is cleared through its text because validateFields writes the state error there
     * as text rather than through an error property.
     */
    private fun clearErrors() {
        addCardBinding.expirationTextLayout.error = null
        addCardBinding.fieldTextLayout2.error = null
        addCardBinding.fieldTextLayout3.error = null
        addCardBinding.addressTextLayout.error = null
        addCardBinding.ccnameTextLayout.error = null
        addCardBinding.cvvTextLayout.error = null
        addCardBinding.summaryTitle.text = null
        addCardBinding.ziptextTextLayout.error = null
        addCardBinding.creditCardLayout.error = null
        addCardBinding.fieldTextLayout1.error = null
    }

    /**
     * Called from the save button and from the nickname field's Next action and Enter key; nothing
     * happens unless the expiry splits on "/" into exactly two parts.
     */
    fun saveCard() {
        if (validateFields()) {
            val expiryParts = addCardBinding.expirationText.text.toString().split("/")
            val isDefaultCard = addCardBinding.toggleSwitch.isChecked
            if (expiryParts.size == 2) {
                val number = addCardBinding.cvvText.text.toString()
                val expiryMonth = expiryParts[0].toInt()
                val expiryYear = expiryParts[1].toInt()
                val postalCode = addCardBinding.ziptextText.text.toString()
                val nickname = addCardBinding.fieldText4.text?.toCleanString()
                // Edits return here, before the CVV is parsed or a device session is looked up.
                if (viewModel.isEditMode) {
                    analytics().logEvent("account_edit_card_save")
                    editCard(expiryMonth, expiryYear, postalCode, nickname, isDefaultCard)
                    return
                }
                analytics().logEvent("account_add_card_save")
                // Safe to parse because validateFields has already required 3 or 4 digits in add
                // mode.
                val cvv = addCardBinding.fieldText1.text.toString().toInt()
                val deviceSessionId = PreferenceStore(sharedPreferences).deviceSessionId
                // A device session ID is fetched only when none is stored and the host string does
                // not contain "api.ca"; otherwise the card is added with the stored value, which
                // may be empty.
                if (deviceSessionId.isEmpty()) {
                    val apiHost = applicationContext?.getString(2131951674)
                    if (apiHost == null || !apiHost.contains("api.ca")) {
                        // A device session is needed before the card can be added
                        viewModel.loadingState.postValue(true)
                        viewModel.authAccountKeyData.removeObservers(this)
                        // Same guard as in addCardWithPaymentToken: a stale value handed over when
                        // the observer is added is dropped, and only the reply to this request
                        // continues.
                        var keyRequested = false
                        viewModel.authAccountKeyData.observe(this, Observer { sessionId ->
                            if (!keyRequested) return@Observer
                            viewModel.loadingState.postValue(false)
                            // The fetched ID is saved for later attempts, with null stored as an
                            // empty string, and the add goes ahead with the raw value.
                            PreferenceStore(sharedPreferences).deviceSessionId = sessionId ?: ""
                            addCard(number, cvv, expiryMonth, expiryYear, postalCode, nickname, sessionId, isDefaultCard)
                        })
                        keyRequested = true
                        viewModel.getAuthAccountKey(activity as Context)
                        return
                    }
                }
                addCard(number, cvv, expiryMonth, expiryYear, postalCode, nickname, deviceSessionId, isDefaultCard)
            }
        }
    }

    /**
     * Deletion is blocked only when this card is the default and at least one session has no end
     * time; a default card with one open session shows the dialog, while a non-default card goes
     * on to the wallet check.
     */
    private fun checkOpenSessions(cardId: Long) {
        analytics().logEvent("account_edit_card_check_for_open_sessions")
        viewModel.sessions.observe(this, Observer { resource ->
            if (resource != null) {
                when (resource.status) {
                    Status.SUCCESS -> {
                        val isDefaultCard = viewModel.cardResource.value?.data?.isDefault == true
                        val hasOpenSession = resource.data?.any { it.endTime == null } == true
                        if (hasOpenSession && isDefaultCard) {
                            showOpenSessionsDialog()
                            return@Observer
                        }
                        checkWalletReload(cardId)
                    }
                    Status.ERROR -> {
                        addCardBinding.loadingButton.setLoading(false)
                        showGenericError()
                    }
                    Status.LOADING -> {
                        addCardBinding.loadingButton.setLoading(true)
                        activity?.let { addCardBinding.fieldText4.hideKeyboard(it) }
                    }
                    else -> Unit
                }
            }
        })
    }

    /**
     * If any wallet reloads from this card, updateObriNix runs before deleting; a null or empty
     * wallet list leads straight to deleteCard.
     */
    private fun checkWalletReload(cardId: Long) {
        viewModel.wallets.observe(this, Observer {
            when (it.status) {
                Status.LOADING -> {
                    addCardBinding.loadingButton.setLoading(true)
                    activity?.let { activity -> addCardBinding.fieldText4.hideKeyboard(activity) }
                }
                Status.SUCCESS -> {
                    (it.data ?: emptyList()).forEach { wallet ->
                        if (wallet.reload?.id == cardId) {
                            onWalletReloadMatched(cardId)
                            return@Observer
                        }
                    }
                    deleteCard(cardId)
                }
                Status.ERROR -> {
                    addCardBinding.loadingButton.setLoading(false)
                    showGenericError()
                }
                else -> Unit
            }
        })
    }

    /**
     * The card is deleted only after this update succeeds; on error the button is enabled again
     * and the card is kept.
     */
    private fun onWalletReloadMatched(cardId: Long) {
        viewModel.updateObriNix().observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> deleteCard(cardId)
                Status.ERROR -> {
                    addCardBinding.loadingButton.setLoading(false)
                    showGenericError()
                }
                Status.LOADING -> {
                    addCardBinding.loadingButton.setLoading(true)
                    activity?.let { addCardBinding.fieldText4.hideKeyboard(it) }
                }
                else -> Unit
            }
        })
    }

    /**
     * Final step of the delete chain, also reachable directly because it is public; it logs the
     * event on every call.
     */
    fun deleteCard(cardId: Long) {
        analytics().logEvent("account_edit_card_delete")
        viewModel.deleteCard(cardId).observe(this, Observer { resource ->
            if (resource != null) {
                when (resource.status) {
                    // The screen closes only after the delete succeeds, and the card list reloads.
                    // An error leaves it open with the button enabled again.
                    Status.SUCCESS -> {
                        cardListSharedViewModel.flag.value = true
                        onBackPressed()
                    }
                    Status.ERROR -> {
                        addCardBinding.loadingButton.setLoading(false)
                        showGenericError()
                    }
                    Status.LOADING -> {
                        addCardBinding.loadingButton.setLoading(true)
                        activity?.let { addCardBinding.fieldText4.hideKeyboard(it) }
                    }
                    else -> Unit
                }
            }
        })
    }
}
