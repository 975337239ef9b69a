package navigation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import account.sms.SmsSettingsFragment
import app.rate.viewmodel.AddTimeController
import app.account.paypal.EditPaypalFragment
import app.ui.findparking.FindParkingBottomSheet
import app.ui.findparking.OverlappingZonesFragment
import app.ui.findparking.ZoneDetailFragment
import app.viewmodel.ReportProblemController
import app.payments.view.CardListController
import app.payments.view.CardListSharedViewModel
import app.display.PaymentMethodsFragment
import app.display.QuoteSessionViewModel
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import documents.DocumentController
import documents.DocumentRequest
import dialogs.AlertDialogBuilder
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.payments.card.CardEditController
import io.parking.core.ui.scenes.pager.PagerActivity
import javax.inject.Inject
import payment.PaymentItem
import manageVehicle.ManageVehicleController
import ui.countryselect.CountrySelectController
import ui.wallet.EditWalletController
import obrinix.wallet.GatedPurchaseWalletController
import wallet.ui.EvChargingWalletController
import wallet.PurchaseWalletOnlyController
import wallet.transactions.WalletTransactionsFragment

/** Navigation between the app's activities, and the screens any of them opens. */
class MainNavigationEventHandler @Inject constructor(
    private val tokenRepository: TokenRepository,
    private val walletRepository: WalletRepository,
    private val confirmPaymentSharedViewModel: QuoteSessionViewModel
) {

    /**
     * A signed-in user goes to the tab shell, anyone else to onboarding; the calling activity
     * finishes, so back does not return to it.
     */
    fun openMain(activity: Activity) {
        val intent = if (tokenRepository.authenticated()) {
            Intent(activity, PagerActivity::class.java)
        } else {
            Intent(activity, OnBoardingActivity::class.java)
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /** The legal documents are accepted: the app goes on as it starts. */
    fun onDocumentsAccepted(activity: Activity) = openMain(activity)

    /**
     * The tab shell found no one signed in (the session ended while the app was away): the app
     * goes on as it starts, to onboarding.
     */
    fun onNavigationRequested(activity: Activity) = openMain(activity)

    /**
     * Opens the country picker over [target], which hears of the chosen country; [target]'s view
     * stays under the picker, so it can show the country at once.
     */
    fun navigateToCountrySelect(router: Router, target: Controller, iso: String) {
        router.pushController(
            RouterTransaction.with(CountrySelectController.newInstance(iso, target))
                .pushChangeHandler(VerticalChangeHandler(false))
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    fun showCountrySelect(router: Router, target: Controller, iso: String) = navigateToCountrySelect(router, target, iso)

    /** Shows a bundled document, the asset [assetName] (terms.html, privacy.html), over the current screen. */
    fun showHtmlDocument(router: Router, assetName: String) =
        showDocument(router, DocumentRequest.create(assetName = assetName))

    fun showPrivacyPolicyScreen(router: Router, assetName: String) = showHtmlDocument(router, assetName)

    /** Shows a document over the current screen, whose view stays under it (as under the country picker). */
    fun showDocument(router: Router, request: DocumentRequest) {
        router.pushController(
            RouterTransaction.with(DocumentController(request.toBundle()))
                .pushChangeHandler(VerticalChangeHandler(false))
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    /**
     * Checkout of the quote ([quoteId]) that the create-session flow got: ControllerActivity's
     * CONFIRM_PAYMENT_CONTROLLER, with the quote's zone, space or plate and how it is offered. Its
     * result is tagged as create session's, which CreateSessionController takes.
     */
    fun openConfirmPayment(
        router: Router, quoteId: Long, sessionId: Long?, zoneId: Long, zoneName: String, zoneNumber: String,
        spaceOrLPN: String, selectedCardId: Long?, enableGuestCheckout: Boolean, origin: String,
        isCommercial: Boolean, isWalletOnly: Boolean
    ) {
        val activity = router.activity ?: return
        val bundle = Bundle().apply {
            putLong("BUNDLE_QUOTE_ID", quoteId)
            sessionId?.let { putLong("BUNDLE_SESSION_ID", it) }
            putLong("BUNDLE_ZONE_ID", zoneId)
            putString("BUNDLE_ZONE_NAME", zoneName)
            putString("BUNDLE_ZONE_NUMBER", zoneNumber)
            putString("BUNDLE_SPACE_OR_LPN", spaceOrLPN)
            selectedCardId?.let { putLong("BUNDLE_ADDED_CARD_ID", it) }
            putBoolean("BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS", enableGuestCheckout)
            putString("BUNDLE_LOCATION_TYPE", origin)
            putBoolean("BUNDLE_IS_COMMERCIAL_ZONE_SELECTED", isCommercial)
            putBoolean("BUNDLE_IS_WALLET_ONLY", isWalletOnly)
        }
        confirmPaymentSharedViewModel.setScreen(QuoteSessionViewModel.Screen.CREATE_SESSION_SCREEN)
        activity.startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CONFIRM_PAYMENT_CONTROLLER)
                .putExtra("QUICK_PARK_BUNDLE_KEY", bundle)
        )
    }

    /** Opens the report-a-problem screen over the current one. */
    fun showReportProblem(router: Router) {
        router.pushController(RouterTransaction.with(ReportProblemController()))
    }

    /**
     * Opens the card screen to add a card: [acceptedCardTypes] are the brands it shows (a JSON list;
     * the operator's when empty), [fromCheckout] and [fromCardList] say where the card goes once saved.
     */
    fun showAddCard(router: Router, acceptedCardTypes: String? = null, fromCheckout: Boolean = false, fromCardList: Boolean = false) {
        router.pushController(RouterTransaction.with(
            CardEditController.newInstance(acceptedCardTypes = acceptedCardTypes, fromCardCheckout = fromCheckout, fromCardList = fromCardList)
        ))
    }

    /**
     * Checkout's card screen, to add a card of the [acceptedCardTypes] for the quote [quoteId]; the
     * selection sheet it is chosen from ([closePreviousSelection]) closes by itself on the tap.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addCard(router: Router, quoteId: Long?, acceptedCardTypes: String?, fromCheckout: Boolean, closePreviousSelection: Boolean) {
        router.pushController(RouterTransaction.with(
            CardEditController.newInstance(quoteId = quoteId, acceptedCardTypes = acceptedCardTypes, fromCardCheckout = fromCheckout)
        ))
    }

    /** The card screen as the payment list opens it: to add a card ([addPayment]) of the [preloadedPaymentMethod] brands. */
    fun open(router: Router, preloadedPaymentMethod: String?, addPayment: Boolean, isOpenFromCardsListScreen: Boolean) {
        if (addPayment) showAddCard(router, preloadedPaymentMethod, fromCardList = isOpenFromCardsListScreen)
    }

    /** Opens the card [cardId] to edit or delete it. */
    fun openCardDetails(router: Router, cardId: Long) {
        router.pushController(RouterTransaction.with(CardEditController.newInstance(id = cardId)))
    }

    fun showUpdateCard(router: Router, cardId: Long) = openCardDetails(router, cardId)

    fun navigateToCard(router: Router, cardId: Long) = openCardDetails(router, cardId)

    /**
     * The payment methods (cards, wallets, PayPal), to pick or add one. [selected],
     * [acceptedCardTypes], [defaultPayment], [fromEvCharging], [allowWallet] and [closeOnSelect] are
     * how the EV and plate screens ask for it; the list reads none of them (its flags are the wallet
     * screens'), and the screen that opened it takes the card added on its return.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openPaymentMethods(
        router: Router, selected: PaymentItem? = null, acceptedCardTypes: String? = null, defaultPayment: Boolean = false,
        fromEvCharging: Boolean = false, allowWallet: Boolean = true, closeOnSelect: Boolean = false
    ) {
        router.pushController(RouterTransaction.with(CardListController(Bundle())))
    }

    /** The payment settings: the payment methods, as [openPaymentMethods]. */
    @Suppress("UNUSED_PARAMETER")
    fun openPaymentSettings(router: Router, selected: PaymentItem?, defaultPayment: Boolean, fromEvCharging: Boolean, allowWallet: Boolean, closeOnSelect: Boolean) =
        openPaymentMethods(router, selected, null, defaultPayment, fromEvCharging, allowWallet, closeOnSelect)

    /** The licence-plate screen's payment picker: the payment methods, where one is picked ([isPaymentSelected]: one is already). */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToPaymentPicker(router: Router, isPaymentSelected: Boolean) = openPaymentMethods(router)

    /** The cards, to pick the one [target] pays with. */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToCardPicker(router: Router, target: Controller) = openPaymentMethods(router, allowWallet = false)

    /**
     * The card selector: a new card of the [acceptedCardTypes] when [addNewCard], else the cards to
     * pick from ([allowGooglePay], [isLprWallet], [includeDefaultCard]: how the plate screen asks).
     */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToCardSelector(
        router: Router, selected: PaymentItem? = null, acceptedCardTypes: String? = null, allowGooglePay: Boolean = false,
        isLprWallet: Boolean = false, addNewCard: Boolean = false, includeDefaultCard: Boolean = false
    ) = if (addNewCard) showAddCard(router, acceptedCardTypes) else openPaymentMethods(router, selected, acceptedCardTypes, allowWallet = false)

    /** What pays the plate screen's wallet: the payment methods, where one is picked or added. */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToWalletPicker(router: Router, selected: PaymentItem?, a: Boolean, b: Boolean, c: Boolean, d: Boolean) = openPaymentMethods(router)

    /**
     * The vehicle screen, to add a plate that licence-plate auto pay (or the gates, [isObriNix])
     * let in; [clearBackStack]: it replaces the screens behind it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openAddPlate(
        router: Router, mainPlate: String? = null, isObriNix: Boolean = false, showQRCodeButton: Boolean = false,
        clearBackStack: Boolean = false, addPlateButtonVisible: Boolean = true
    ) {
        val transaction = RouterTransaction.with(ManageVehicleController(null, true))
        if (clearBackStack) router.setRoot(transaction) else router.pushController(transaction)
    }

    /**
     * Charging without a zone chosen: the zone is looked up as a session's is (create session);
     * [inlineAuth]: among the EV zones, whose chargers it goes on to.
     */
    fun openZoneSearch(router: Router, inlineAuth: Boolean) = startController(
        router, ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER, bundleOf("BUNDLE_EV_ONLY_ZONES" to inlineAuth)
    )

    /** The charging station of the zone [zoneUuid] ([zoneJson]), to charge at one of its chargers. */
    fun openStartSession(router: Router, zoneUuid: String, zoneJson: String) = startController(
        router, ControllerActivity.Companion.ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER,
        bundleOf("BUNDLE_ZONE_ID" to zoneUuid, "BUNDLE_SELECTED_ZONE" to zoneJson)
    )

    private fun startController(router: Router, key: ControllerActivity.Companion.ControllerKey, extras: Bundle) {
        val activity = router.activity ?: return
        activity.startActivity(Intent(activity, ControllerActivity::class.java).putExtra(ControllerActivity.EXTRA_CONTROLLER_KEY, key).putExtras(extras))
    }

    /** Opens the PayPal screen: the account's linked PayPal, which it unlinks. */
    fun openPaypalDetails(router: Router) {
        router.pushController(RouterTransaction.with(EditPaypalFragment.newInstance()))
    }

    /** PayPal as the card list opens it: the account's linked PayPal (PayPal's own sign-in links it). */
    @Suppress("UNUSED_PARAMETER")
    fun openPaypalSetup(router: Router, fromCardList: Boolean, fromEditWallet: Boolean, fromAutoReload: Boolean, fromOnboarding: Boolean) =
        openPaypalDetails(router)

    /** A wallet's details: what pays for it and reloads it, and the amount it reloads by. */
    fun openWalletDetails(router: Router, walletId: Long) {
        router.pushController(RouterTransaction.with(EditWalletController.newInstance(walletId, false)))
    }

    fun showWallet(router: Router, walletId: Long) = openWalletDetails(router, walletId)

    fun openWallet(router: Router, walletId: Long) = openWalletDetails(router, walletId)

    /** A wallet's details from an open-session screen ([fromOpenSession]). */
    fun showWalletDetails(router: Router, walletId: Long, fromOpenSession: Boolean) {
        router.pushController(RouterTransaction.with(EditWalletController.newInstance(walletId, fromOpenSession)))
    }

    /** A wallet's transactions, by month, in its [currency]. */
    fun openWalletTransactions(router: Router, walletId: Long, currency: String) {
        router.pushController(RouterTransaction.with(WalletTransactionsFragment.newInstance(walletId, currency)))
    }

    /**
     * The payment methods, to pick what pays for a wallet ([paymentMethod]) or what reloads it
     * ([editReloadCard]) among the card types [allowedPaymentTypes]; the wallet screen hears the
     * choice through SharedEditWalletViewModel.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showPaymentSelection(
        router: Router, controller: Controller, paymentMethod: Boolean = false, editReloadCard: Boolean = false,
        selectedCard: PaymentItem?, allowedPaymentTypes: List<String>, showFreeParking: Boolean = false
    ) {
        router.pushController(RouterTransaction.with(CardListController(bundleOf(
            "FROM_EDIT_WALLET" to paymentMethod, "KEY_FROM_EDIT_AUTO_RELOAD_WALLET" to editReloadCard,
            "SELECTED_METHOD" to selectedCard, "OFFER_PAYMENT_OPTIONS" to ArrayList(allowedPaymentTypes)
        ))))
    }

    /** From the wallet checkout: the payment methods, to pick or add what pays into the wallet ([paymentSelectorItem] now). */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToPayment(
        router: Router, target: Controller, fromCheckout: Boolean, isWalletOnly: Boolean, paymentSelectorItem: PaymentItem?,
        acceptedPaymentTypes: List<String>
    ) = showPaymentSelection(router, target, paymentMethod = true, selectedCard = paymentSelectorItem, allowedPaymentTypes = acceptedPaymentTypes)

    /** The card [cardId], to fill in the billing address a commercial zone asks for. */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToCardBilling(router: Router, cardId: Long, fromCheckout: Boolean) = openCardDetails(router, cardId)

    /**
     * Asks to confirm deleting the wallet [displayName]; confirmed, the wallet [walletId] is deleted,
     * its screen closes and the payment methods list loads again.
     */
    fun showDeleteWallet(router: Router, walletId: Long, displayName: String) {
        val activity = router.activity as? FragmentActivity ?: return
        AlertDialogBuilder(activity)
            .setMessage(activity.getString(R.string.delete_wallet_message, displayName))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_wallet) { _, _ ->
                walletRepository.deleteWallet(walletId).observe(activity) { resource ->
                    when (resource.status) {
                        Status.SUCCESS -> {
                            ViewModelProvider(activity)[CardListSharedViewModel::class.java].flag.value = true
                            router.popCurrentController()
                        }
                        Status.ERROR -> Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show()
                        else -> Unit
                    }
                }
            }
            .show()
    }

    /** Buys the gated-parking wallet (a card added for it, or gated parking's payment sheet). */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToGatedWallet(router: Router, target: Controller, animate: Boolean) {
        router.pushController(withVertical(GatedPurchaseWalletController.newInstance(), animate))
    }

    /** Buys the wallet that gated parking ([target]) pays from. */
    fun openPurchaseWallet(router: Router, target: Controller) = navigateToGatedWallet(router, target, true)

    /** Buys the EV charging wallet (a card added for it). */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToEvChargingWallet(router: Router, target: Controller, animate: Boolean) {
        router.pushController(withVertical(EvChargingWalletController.create(), animate))
    }

    /** Buys a wallet for a quote that only a wallet pays (the checkout's wallet-only quote). */
    @Suppress("UNUSED_PARAMETER")
    fun navigateToWalletQuote(router: Router, quoteId: Long, target: Controller, animate: Boolean, cardAdded: Boolean = false) {
        router.pushController(withVertical(PurchaseWalletOnlyController.newInstance(quoteId, false), animate))
    }

    /** Buys a wallet from the checkout's payment list, for its quote. */
    @Suppress("UNUSED_PARAMETER")
    fun showAddWallet(router: Router, quoteId: Long, target: Controller, fromCheckoutCardList: Boolean) {
        router.pushController(withVertical(PurchaseWalletOnlyController.newInstance(quoteId, fromCheckoutCardList), true))
    }

    private fun withVertical(controller: Controller, animate: Boolean): RouterTransaction =
        RouterTransaction.with(controller).apply {
            if (animate) pushChangeHandler(VerticalChangeHandler()).popChangeHandler(VerticalChangeHandler())
        }

    /**
     * The wallet purchase flows' payment list: checkout's (the other `showPaymentMethods`) for the
     * offer's [paymentMethods], without wallets; the purchase hears the choice through
     * SelectedPaymentSharedViewModel.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showPaymentMethods(
        transactionId: Long?, router: Router, zoneId: Long, quoteId: Long, defaultMethod: String?, paymentMethods: List<String>,
        eventType: String?, paymentMethod: Long?, shouldUpdateParkingSession: Boolean, target: Controller
    ) = showPaymentMethods(emptyList(), router, zoneId, quoteId, defaultMethod, paymentMethods, emptyList(), null, true, target)

    /** The gated wallet purchase's payment list: as above, for the offer's [availableItems], with [paymentItem] chosen. */
    fun showPaymentMethods(router: Router, target: Controller, paymentItem: PaymentItem?, availableItems: List<String>?) =
        showPaymentMethods(emptyList(), router, 0L, 0L, null, availableItems, emptyList(), paymentItem, true, target)

    /** The EV wallet purchase's payment list, as the gated one's. */
    fun showPaymentSheet(router: Router, target: Controller, selectedItem: PaymentItem?, paymentMethods: List<String>?) =
        showPaymentMethods(router, target, selectedItem, paymentMethods)

    /** The status after a wallet purchase: no screen for it is in the tree (README), so nothing opens. */
    @Suppress("UNUSED_PARAMETER")
    fun showCheckStatus(
        router: Router, quoteId: Long, walletId: Long?, zoneId: Long, zoneName: String, zoneNumber: String, plateNumber: String,
        zoneFlow: Boolean, currency: String, walletPurchased: Boolean
    ) = Unit

    /**
     * Adding a payment method (PayPal not linked yet): the payment methods, where one is added; from
     * a payment selector with nothing to select ([fromPaymentSelector]), a card at once.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showAddPaymentMethod(
        router: Router, quoteId: Long? = null, disallowGooglePay: Boolean = false, disallowSavedCards: Boolean = false,
        disallowPayPal: Boolean = false, disallowApplePay: Boolean = false, fromPaymentSelector: Boolean = false
    ) = if (fromPaymentSelector) showAddCard(router) else openPaymentMethods(router)

    /** Adding a payment method for [target] (EV charging), which takes the new card on its return: a card. */
    @Suppress("UNUSED_PARAMETER")
    fun showAddPaymentMethod(router: Router, target: Controller) = showAddCard(router)

    /** Linking PayPal for a wallet purchase: the payment methods, as [showAddPaymentMethod]. */
    fun showAddPayPal(
        router: Router, quoteId: Long?, disallowGooglePay: Boolean, disallowSavedCards: Boolean, disallowPayPal: Boolean, disallowApplePay: Boolean
    ) = showAddPaymentMethod(router, quoteId, disallowGooglePay, disallowSavedCards, disallowPayPal, disallowApplePay)

    @Suppress("UNUSED_PARAMETER")
    fun navigateToQuote(router: Router, quoteId: Long, target: Controller, animate: Boolean, cardAdded: Boolean) = Unit

    /** Signed out: sign-in starts again in a new task, without the screens behind. */
    fun navigateToLogin(activity: Activity) {
        activity.startActivity(
            Intent(activity, OnBoardingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }
    /** The selected zone's sheet, in [container] over the find-parking map. */
    fun showZoneDetailsBottomSheet(fragmentManager: FragmentManager, container: View) {
        fragmentManager.beginTransaction()
            .replace(container.id, ZoneDetailFragment(), "ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .commit()
    }

    /** The selected place's (POI's) sheet, in [container] over the find-parking map. */
    fun showPoiDetailsBottomSheet(fragmentManager: FragmentManager, container: View) {
        fragmentManager.beginTransaction()
            .replace(container.id, FindParkingBottomSheet(), "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .commit()
    }

    /** Add time over [target] (session detail), which hears when no time can be added. */
    fun openAddTime(router: Router, sessionId: Long, target: Controller, supportsRateV3: Boolean = false) {
        router.pushController(
            RouterTransaction.with(AddTimeController.newInstance(sessionId, target, supportsRateV3))
                .pushChangeHandler(VerticalChangeHandler(false))
                .popChangeHandler(VerticalChangeHandler())
        )
    }

    /**
     * Checkout for a quote that adds time to session [sessionId], with the arguments checkout reads,
     * as AddTimeFragment opens it (ADD_TIME_CONTROLLER).
     */
    @Suppress("UNUSED_PARAMETER")
    fun showConfirmPayment(
        router: Router, quoteId: Long, sessionId: Long?, fromActiveSessions: Boolean, zoneId: Long, zoneName: String,
        spaceOrLpn: String, zoneNumber: String, addedCardId: Long?, smsEnabled: Boolean, isCommercial: Boolean,
        validationCode: String?, showMultipleWalletOffers: Boolean, locationType: String, enableGuestCheckout: Boolean,
        isWalletOnly: Boolean
    ) {
        val activity = router.activity ?: return
        val args = bundleOf(
            "BUNDLE_QUOTE_ID" to quoteId, "BUNDLE_SESSION_ID" to (sessionId ?: 0L),
            "BUNDLE_FROM_ACTIVE_SESSIONS" to fromActiveSessions, "BUNDLE_ZONE_ID" to zoneId, "BUNDLE_ZONE_NAME" to zoneName,
            "BUNDLE_SPACE_OR_LPN" to spaceOrLpn, "BUNDLE_ZONE_NUMBER" to zoneNumber, "BUNDLE_ADDED_CARD_ID" to (addedCardId ?: 0L),
            "BUNDLE_ZONE_SMS_ENABLED" to smsEnabled, "isCommercialZoneSelected" to isCommercial,
            "BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS" to showMultipleWalletOffers, "BUNDLE_LOCATION_TYPE" to locationType,
            "BUNDLE_IS_WALLET_ONLY" to isWalletOnly
        )
        activity.startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra(ControllerActivity.EXTRA_CONTROLLER_KEY, ControllerActivity.Companion.ControllerKey.ADD_TIME_CONTROLLER)
                .putExtra("ADD_TIME_BUNDLE_KEY", args)
        )
    }

    /** The SMS settings of a session's zone, over the current screen (the settings remove themselves by their tag). */
    fun openSmsAlerts(router: Router, sessionId: Long) {
        (router.activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
            ?.add(android.R.id.content, SmsSettingsFragment.newInstance(sessionId), "SMS_PREFERENCES_FRAGMENT")
            ?.commit()
    }

    /**
     * Adding a payment method: a card of the [acceptedCardTypes] when they are given (gated parking,
     * [fromObriNix]), else the payment methods, where one is added.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openAddPaymentMethod(
        router: Router, updateFundingSource: Boolean = false, configItem: Any? = null, acceptedCardTypes: String? = null,
        autoReload: Boolean = false, isPasskeyEnabled: Boolean = false, googlePayVisible: Boolean = false, fromObriNix: Boolean = false
    ) {
        if (acceptedCardTypes == null) return openPaymentMethods(router)
        router.pushController(RouterTransaction.with(CardEditController.newInstance(acceptedCardTypes = acceptedCardTypes, fromObriNix = fromObriNix)))
    }

    /**
     * What checkout opens besides itself: the SMS-only offer and a card's verification (no screen
     * for them is in the tree, README, so nothing opens), and a wallet purchase for its quote.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showSmsOnly(router: Router, quoteId: Long?, show: Boolean, a: Boolean, b: Boolean, c: Boolean) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun showCardVerification(router: Router, cardId: Long, fromCheckout: Boolean) = Unit

    fun showWalletPurchase(router: Router, quoteId: Long, target: Controller) = navigateToWalletQuote(router, quoteId, target, true)

    /** Checkout's payment method list for a quote, over checkout; [target] hears the choice. */
    fun showPaymentMethods(
        walletFlags: List<Boolean>, router: Router, zoneId: Long, quoteId: Long, acceptedCardTypes: String?,
        paymentOptions: List<String>?, wallets: List<Long>, selected: PaymentItem?, fromPurchaseWallet: Boolean, target: Controller
    ) {
        val list = PaymentMethodsFragment.newInstance(zoneId, quoteId, acceptedCardTypes, paymentOptions, wallets, walletFlags, selected, fromPurchaseWallet)
        list.targetController = target
        router.pushController(withVertical(list, true))
    }

    /** The create-session flow again for the zone (and vehicle) of a quick-park quote. */
    fun openParkingFlow(router: Router, zoneId: Long, vehicleId: Long?, replace: Boolean) {
        val activity = router.activity ?: return
        activity.startActivity(
            Intent(activity, ControllerActivity::class.java)
                .putExtra(ControllerActivity.EXTRA_CONTROLLER_KEY, ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER)
                .putExtra("BUNDLE_ZONE_ID", zoneId)
                .putExtra("BUNDLE_VEHICLE_ID", vehicleId ?: 0L)
        )
        if (replace) activity.finish()
    }

    /** The sheet listing the zones under a tap on the map, in [container] over the find-parking map. */
    fun showOverlappingZonesBottomSheet(fragmentManager: FragmentManager, container: View) {
        fragmentManager.beginTransaction()
            .replace(container.id, OverlappingZonesFragment(), "OVERLAPPING_ZONES_BOTTOM_SHEET_FRAGMENT")
            .commit()
    }

    /** A screen's request to open another screen. */
    sealed class Event {
        /** The vehicle screen: the vehicle [vehicleId] to edit, or a new one when it is null. */
        data class VehicleDetails(val vehicleId: Long?, val autoReloadEnabled: Boolean) : Event()
    }

    /** The EV wallet purchase's way to link PayPal, as [showAddPayPal]. */
    fun navigate(router: Router, quoteId: Long?, a: Boolean, b: Boolean, c: Boolean, d: Boolean) = showAddPayPal(router, quoteId, a, b, c, d)

    /** Opens the screen that [selectedVehicleEvent] asks for on [navController]. */
    fun navigate(navController: Router, selectedVehicleEvent: Event) {
        when (selectedVehicleEvent) {
            is Event.VehicleDetails -> navController.pushController(
                RouterTransaction.with(
                    ManageVehicleController(selectedVehicleEvent.vehicleId, selectedVehicleEvent.autoReloadEnabled)
                )
            )
        }
    }
}
