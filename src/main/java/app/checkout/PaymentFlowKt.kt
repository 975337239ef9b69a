package app.checkout

import app.display.BaseConfirmPaymentController
import app.display.BaseConfirmPaymentController.ErrorCode.*
import payment.PaymentItem
import payment.PaymentItem.PaymentItemType
import branding.show
import branding.showBranding
import M9.f_2
import M9.k_2
import O9.a_2
import O9.b_2
import dialogs.ErrorDialog
import logging.Logger
import tracking.trackEvent
import tracking.trackSession
import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.mastercard.sonic.widget.SonicView
import com.visa.SensoryBrandingView
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session

public fun BaseConfirmPaymentController.startPaymentFlow(
    zoneId: Long,
    quote: Quote,
    paymentItemType: PaymentItemType?,
    validationCode: String?,
    view: View
) {
    // Only the first payment option is used. A null or empty list ends the flow with no dialog.
    val paymentOption = quote.paymentOptions?.let { it.firstOrNull() } ?: run {
        return
    }
    var itemType = paymentItemType
    // A missing item type is an error only when there is something to charge. A zero or negative
    // total passes this check without a type.
    if (itemType == null && paymentOption.total > 0) {
        showErrorDialog(
            ErrorDialog.Factory.create(resources?.getString(R.string.error_payment_method) ?: "")
        )
        return
    }
    // Free quotes that accept validation are paid as a card item
    if (paymentOption.total <= 0 && paymentOption.paymentMethods.contains("validation")) {
        itemType = PaymentItemType.CARD
    }
    // A non-positive total with no type and no "validation" method leaves itemType null, so no
    // extension is requested.
    itemType?.let { billerCard ->
        viewModel.extendSession(zoneId, billerCard, validationCode)
            .observe(this, extendSessionObserverLiveData)
    }
}

public fun BaseConfirmPaymentController.observeCreateSession(paymentItem: PaymentItem?) {
    (
        paymentItem?.let { viewModel.startSessionWithPayment(it) }
            ?: run {
                // With no payment item, a stored validation code takes precedence over a plain
                // session start.
                viewModel.validationCode?.let { viewModel.startSessionWithValidationCode(it) }
                    ?: viewModel.startSession()
            }
        ).observe(this) { resource ->
        when (resource?.status) {
            Status.SUCCESS -> {
                val session = resource.data ?: return@observe
                val cardType: String? = session.card?.type

                when {
                    // A null cardType makes equals return false, so cards with no type get the
                    // default branding in the else branch. The match is case-sensitive.
                    cardType.equals("mastercard") -> {
                        // Each branch hides the other two containers before showing its own, so
                        // only one branding view is visible at a time.
                        view?.findViewById<SensoryBrandingView>(R.id.animation_container)
                            ?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.discover_container)
                            ?.visibility = View.GONE
                        view?.findViewById<SonicView>(R.id.sonic_view)?.visibility = View.VISIBLE
                        sonicController.w(
                            k_2.SOUND_AND_ANIMATION,
                            "checkout",
                            f_2.PRODUCTION,
                            sonicMerchant,
                            context = activity as Context,
                            listener = object : b_2 {
                                override fun a(i: Int) {
                                    sonicController.q(
                                        view?.findViewById<SonicView>(R.id.sonic_view),
                                        object : a_2 {
                                            override fun a(i: Int) {
                                                // The session is confirmed only from this inner
                                                // callback, which is registered from the outer
                                                // listener. If either callback never fires,
                                                // confirmSession is not called. The Int arguments
                                                // are ignored.
                                                confirmSession(session)
                                            }
                                        }
                                    )
                                }
                            }
                        )
                    }

                    cardType.equals("discover") || cardType.equals("diners") -> {
                        view?.findViewById<SensoryBrandingView>(R.id.animation_container)
                            ?.visibility = View.GONE
                        view?.findViewById<SonicView>(R.id.sonic_view)?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.discover_container)
                            ?.visibility = View.VISIBLE

                        // With no discover_video in the layout, this branch never confirms the
                        // session.
                        view?.findViewById<VideoView>(R.id.discover_video)?.let {
                            it.show(activity) {
                                confirmSession(session)
                            }
                        }
                    }

                    else -> {
                        view?.findViewById<SonicView>(R.id.sonic_view)?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.discover_container)
                            ?.visibility = View.GONE
                        view?.findViewById<SensoryBrandingView>(R.id.animation_container)
                            ?.let {
                                it.showBranding(activity, session.card) {
                                    confirmSession(session)
                                }
                            }
                    }
                }
            }

            Status.ERROR -> {
                Logger.error("Create session confirm pay error: ${resource.message}")
                analytics.trackEvent("create_session_confirm_pay_error", resource)
                // A null error code is not in the range, so it gets the generic error, the same as
                // non-4xx codes. Only 4xx responses are mapped by their message.
                if (resource.error?.code in 400..499) {
                    when (resource.message) {
                        AUTO_RECHARGE.errorType -> showErrorString(AUTO_RECHARGE.errorString)
                        BLACKLIST_ACCOUNT.errorType -> showErrorString(BLACKLIST_ACCOUNT.errorString)
                        CARD_DECLINED.errorType -> showErrorString(CARD_DECLINED.errorString)
                        DUPLICATE_TRANSACTION.errorType -> showErrorString(
                            DUPLICATE_TRANSACTION.errorString
                        )

                        INVALID_CARD_ADDRESS.errorType -> showErrorString(
                            INVALID_CARD_ADDRESS.errorString
                        )

                        INVALID_EXPIRATION_DATE.errorType -> showErrorString(
                            INVALID_EXPIRATION_DATE.errorString
                        )

                        INVALID_CARD_NUMBER.errorType -> showErrorString(
                            INVALID_CARD_NUMBER.errorString
                        )

                        INVALID_CARD_TYPE.errorType -> showErrorString(
                            INVALID_CARD_TYPE.errorString
                        )

                        REPARK_LOCKOUT.errorType -> showErrorString(REPARK_LOCKOUT.errorString)
                        // An expired quote opens the confirm dialog. Any 4xx message not listed
                        // here goes on to observeSessionPayment.
                        QUOTE_EXPIRED.errorType -> showConfirmDialog()
                        else -> observeSessionPayment()
                    }
                } else {
                    showGenericError()
                }
            }

            // A loading or null status takes no action.
            Status.LOADING, null -> {
            }
        }
    }
}

public fun BaseConfirmPaymentController.observeSessionPayment() {
    val liveData = viewModel.sessionPayment()
    liveData.observe(this) { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                // A success with no data counts as a payment failure.
                if (resource.data == null) {
                    showErrorString(PAYMENT_FAILED.errorString)
                    return@observe
                }
                val session = resource.data
                analytics.trackSession(session)
                viewModel.setCardId(session.card?.id)
                activeSessions.refresh()
                viewModel.setActiveSessionId(session.id)
                // Removing this owner's observers after the first success or error stops a later
                // emission from repeating the tracking and refresh.
                liveData.removeObservers(this)
            }

            Status.ERROR -> {
                showErrorString(PAYMENT_FAILED.errorString)
                liveData.removeObservers(this)
            }

            else -> {
            }
        }
    }
}

public fun BaseConfirmPaymentController.exitPaymentFlow() {
    // Quick-park entry reopens the parking flow before popping. Otherwise, coming from active
    // sessions finishes the activity, and any other entry just goes back.
    if (!args.getBoolean("BUNDLE_FROM_QUICK_PARK")) {
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
            return
        }
        goBack()
        return
    }
    // With no quote loaded, the parking flow is not reopened, but goBack still runs.
    viewModel.quote.value?.let { quote ->
        navigator.openParkingFlow(
            router,
            zoneId = args.getLong("BUNDLE_ZONE_ID"),
            vehicleId = quote.vehicleId?.toLong(),
            replace = false
        )
    }
    goBack()
}

public fun BaseConfirmPaymentController.showConfirmDialog(
    buttonText: Int = R.string.quote_expired_button,
    cancelable: Boolean = true,
    toggleLoading: Boolean = true
) {
    val title = resources?.getString(R.string.quote_expired_title)
    val message = resources?.getString(R.string.quote_expired_message)
    // If resources are null, no dialog is shown and loading is left untouched.
    if (title != null && message != null) {
        if (toggleLoading) {
            // Loading is turned on here and turned off only in the dismiss callback, so both
            // happen under the same toggleLoading flag.
            setLoading(true)
        }
        if (args.getBoolean("BUNDLE_IS_QUICK_PARK")) {
            showDialog(
                title,
                message,
                {
                    if (toggleLoading) {
                        setLoading(false)
                    }
                },
                { goBack() },
                buttonText,
                cancelable
            )
            return
        }
        showDialog(
            title,
            message,
            {
                if (toggleLoading) {
                    setLoading(false)
                }
            },
            {
                // Clearing first and then setting the quote keeps the current quote. In the
                // reverse order it would be wiped.
                checkoutState.clear()
                checkoutState.setQuote(viewModel.quote.value)
                goBack()
            },
            buttonText,
            cancelable
        )
    }
}

public fun BaseConfirmPaymentController.confirmSession(session: Session) {
    analytics.trackSession(session)
    viewModel.setCardId(session.card?.id)
    activeSessions.refresh()
    val quote = viewModel.quote.value
    // Only wallet-only quotes record the session as the wallet session.
    if (quote != null && quote.isWalletOnly()) {
        checkoutState.setWalletSession(session.id)
    }
    viewModel.setActiveSessionId(session.id)
}

public fun BaseConfirmPaymentController.showDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    action: () -> Unit,
    buttonText: Int,
    cancelable: Boolean
) {
    // The cast throws if activity is null or is not an AppCompatActivity.
    val appCompatActivity = activity as AppCompatActivity
    val builder = c6.b_2(appCompatActivity)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(buttonText) { _, _ -> action() }
    builder.setCancelable(cancelable)
    builder.setOnDismissListener { onDismiss() }
    builder.create().show()
}
