/*
 * Takes a quote through payment and session creation, then plays a card-brand animation before the
 * session is confirmed. startPaymentFlow picks a payment item type from the quote's first payment
 * option and asks viewModel to extend the session. observeCreateSession starts a session and
 * branches on the card type; each branding path ends in confirmSession(Session), which records the
 * session in analytics and both view models. Client errors map to specific messages, an expiry
 * dialog or a fallback lookup through observeSessionPayment. exitPaymentFlow and showConfirmDialog
 * read launch flags from args to decide how the screen is left.
 */
package app.checkout

import app.display.BaseConfirmPaymentController
import app.display.BaseConfirmPaymentController.ErrorCode.*
import payment.PaymentItem
import payment.PaymentItem.PaymentItemType
import analytics.logResourceEvent
import analytics.logTransaction
import extensions.playDiscoverBranding
import extensions.playSensoryBranding
import io.parking.core.R
import M9.f_2
import M9.k_2
import O9.a_2
import O9.b_2
import messages.UiMessage as ErrorDialog
import logging.Logger
import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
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
    // With no payment options, or an empty list, the flow stops silently and shows no error.
    val paymentOption = quote.paymentOptions?.let { it.firstOrNull() } ?: run {
        return
    }
    var itemType = paymentItemType
    // A missing item type is only an error when money is owed. For example, a total of 0 with a
    // null type passes this check and continues.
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
    // itemType can still be null here for a free quote without validation, and then no extension
    // is requested.
    itemType?.let { billerCard ->
        viewModel.extendSession(zoneId, billerCard, validationCode)
            .observe(this, extendSessionObserver)
    }
}

/**
 * A given paymentItem takes precedence, then a stored validation code, otherwise a plain start.
 * The resulting LiveData is observed with this controller as owner.
 */
public fun BaseConfirmPaymentController.observeCreateSession(paymentItem: PaymentItem?) {
    (
        paymentItem?.let { viewModel.startSessionWithPayment(it) }
            ?: run {
                viewModel.getValidationCodeValue()?.let { viewModel.startSessionWithValidationCode(it) }
                    ?: viewModel.startSession()
            }
        ).observe(this) { resource ->
        when (resource?.status) {
            Status.SUCCESS -> {
                // A success that carries no data ends quietly without confirming.
                val session = resource.data ?: return@observe
                val cardType: String? = session.card?.type

                when {
                    // Kotlin's equals on a nullable String is null-safe and case-sensitive, so a
                    // null type or "Mastercard" falls through to the else branch.
                    cardType.equals("mastercard") -> {
                        view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)
                            ?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)
                            ?.visibility = View.GONE
                        view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.VISIBLE
                        // The session is confirmed only inside the innermost callback passed to
                        // sonicController, so confirmation waits for both nested callbacks to
                        // fire.
                        sonicController.w(
                            k_2.SOUND_AND_ANIMATION,
                            "checkout",
                            f_2.PRODUCTION,
                            sonicMerchant,
                            false,
                            activity as Context,
                            object : b_2 {
                                override fun a(i: Int) {
                                    sonicController.q(
                                        view?.findViewById<SonicView>(R.id.sonic_sheet_view),
                                        object : a_2 {
                                            override fun a(i: Int) {
                                                confirmSession(session)
                                            }
                                        }
                                    )
                                }
                            }
                        )
                    }

                    // Discover and Diners share the video branding, and confirmSession runs from
                    // the completion lambda given to playDiscoverBranding.
                    cardType.equals("discover") || cardType.equals("diners") -> {
                        view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)
                            ?.visibility = View.GONE
                        view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)
                            ?.visibility = View.VISIBLE

                        view?.findViewById<VideoView>(R.id.spb_video_view)?.let {
                            it.playDiscoverBranding(activity) {
                                confirmSession(session)
                            }
                        }
                    }

                    else -> {
                        view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.GONE
                        view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)
                            ?.visibility = View.GONE
                        // Confirmation runs only from the playSensoryBranding callback, so it
                        // depends on the view and the sensory branding view both being found.
                        view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)
                            ?.let {
                                it.playSensoryBranding(activity, session.card) {
                                    confirmSession(session)
                                }
                            }
                    }
                }
            }

            Status.ERROR -> {
                Logger.error("Create session confirm pay error: ${resource.message}")
                analyticsTracker.logResourceEvent("create_session_confirm_pay_error", resource)
                // An `in` check on a null code is false, so errors without a code take the generic
                // path along with codes such as 500.
                if (resource.error?.code in 400..499) {
                    // The server message is compared with each ErrorCode's errorType. For example,
                    // a 402 whose message equals CARD_DECLINED.errorType shows
                    // CARD_DECLINED.errorString.
                    when (resource.message) {
                        AUTO_RECHARGE.errorType -> showError(AUTO_RECHARGE.errorString)
                        BLACKLIST_ACCOUNT.errorType -> showError(BLACKLIST_ACCOUNT.errorString)
                        CARD_DECLINED.errorType -> showError(CARD_DECLINED.errorString)
                        DUPLICATE_TRANSACTION.errorType -> showError(
                            DUPLICATE_TRANSACTION.errorString
                        )

                        INVALID_CARD_ADDRESS.errorType -> showError(
                            INVALID_CARD_ADDRESS.errorString
                        )

                        INVALID_EXPIRATION_DATE.errorType -> showError(
                            INVALID_EXPIRATION_DATE.errorString
                        )

                        INVALID_CARD_NUMBER.errorType -> showError(
                            INVALID_CARD_NUMBER.errorString
                        )

                        INVALID_CARD_TYPE.errorType -> showError(
                            INVALID_CARD_TYPE.errorString
                        )

                        REPARK_LOCKOUT.errorType -> showError(REPARK_LOCKOUT.errorString)
                        // An expired quote opens the dialog with its default arguments. Any other
                        // 4xx message falls back to looking up a session for the quote.
                        QUOTE_EXPIRED.errorType -> showConfirmDialog()
                        else -> observeSessionPayment()
                    }
                } else {
                    showGenericError()
                }
            }

            // Loading and a null resource leave the screen unchanged.
            Status.LOADING, null -> {
            }
        }
    }
}

public fun BaseConfirmPaymentController.observeSessionPayment() {
    // The observer is removed after SUCCESS or ERROR, so it acts on one final result, while
    // LOADING updates keep it attached.
    val liveData = viewModel.findSessionForQuote()
    liveData.observe(this) { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                if (resource.data == null) {
                    showError(PAYMENT_FAILED.errorString)
                    return@observe
                }
                val session = resource.data
                // Only the latest transaction is logged.
                session.transactions?.lastOrNull()?.let { analyticsTracker.logTransaction(session, it) }
                viewModel.setLastUsedCardId(session.card?.id)
                viewModel.notifySessionCreated(session.id)
                liveData.removeObservers(this)
            }

            Status.ERROR -> {
                showError(PAYMENT_FAILED.errorString)
                liveData.removeObservers(this)
            }

            else -> {
            }
        }
    }
}

/**
 * There are three exits. Without the quick-park flag, the activity finishes when the screen was
 * opened from active sessions, and otherwise the screen goes back. With the flag, the parking flow
 * is reopened and the screen then goes back.
 */
public fun BaseConfirmPaymentController.exitPaymentFlow() {
    if (!args.getBoolean("BUNDLE_FROM_QUICK_PARK")) {
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
            return
        }
        onBackPressed()
        return
    }
    // The parking flow reopens for the same zone and the quote's vehicle only when a quote is
    // loaded; otherwise the screen just goes back.
    viewModel.quote.value?.let { quote ->
        mainNavigationEventHandler.openParkingFlow(
            router,
            zoneId = args.getLong("BUNDLE_ZONE_ID"),
            vehicleId = quote.vehicleId?.toLong(),
            replace = false
        )
    }
    onBackPressed()
}

public fun BaseConfirmPaymentController.showConfirmDialog(
    buttonText: Int = R.string.quote_expired_button,
    cancelable: Boolean = true,
    toggleLoading: Boolean = true
) {
    // The dialog is shown only when both strings resolve. With null resources nothing happens, and
    // the loading state is left untouched.
    val title = resources?.getString(R.string.quote_expired_title)
    val message = resources?.getString(R.string.quote_expired_message)
    if (title != null && message != null) {
        if (toggleLoading) {
            // The dismiss lambdas below clear this loading state. An AlertDialog also dismisses
            // after its positive button, so the state is cleared on either path.
            confirmButton.setLoading(true)
        }
        // In quick park the positive button only goes back and leaves the shared view model
        // unchanged.
        if (args.getBoolean("BUNDLE_IS_QUICK_PARK")) {
            showDialog(
                title,
                message,
                {
                    if (toggleLoading) {
                        confirmButton.setLoading(false)
                    }
                },
                { onBackPressed() },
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
                    confirmButton.setLoading(false)
                }
            },
            {
                // Shared state is reset first, so only the current quote is stored before expiry
                // is notified and the screen goes back.
                confirmPaymentSharedViewModel.reset()
                confirmPaymentSharedViewModel.setQuote(viewModel.quote.value)
                confirmPaymentSharedViewModel.notifyQuoteExpired()
                onBackPressed()
            },
            buttonText,
            cancelable
        )
    }
}

/**
 * Starts a session through observeCreateSession. The Session overload below is a separate step,
 * reached after branding finishes.
 */
public fun BaseConfirmPaymentController.confirmSession(paymentItem: PaymentItem?) = observeCreateSession(paymentItem)

public fun BaseConfirmPaymentController.confirmSession(session: Session) {
    session.transactions?.lastOrNull()?.let { analyticsTracker.logTransaction(session, it) }
    viewModel.setLastUsedCardId(session.card?.id)
    // The quote is read at confirmation time, so a null value skips the wallet-only branch.
    val quote = viewModel.quote.value
    // Only wallet-only quotes record the session's quote as the wallet's.
    if (quote != null && quote.isWalletOnly()) {
        confirmPaymentSharedViewModel.setQuoteId(quote.id)
    }
    // The session id is stored in the shared view model before viewModel is notified of the new
    // session.
    confirmPaymentSharedViewModel.setSessionId(session.id)
    viewModel.notifySessionCreated(session.id)
}

public fun BaseConfirmPaymentController.showDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    action: () -> Unit,
    buttonText: Int,
    cancelable: Boolean
) {
    // The cast throws if activity is null or not an AppCompatActivity.
    val appCompatActivity = activity as AppCompatActivity
    val builder = AlertDialog.Builder(appCompatActivity)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(buttonText) { _, _ -> action() }
    builder.setCancelable(cancelable)
    // The dismiss listener fires on every dismissal, including after the positive button, so
    // onDismiss runs after action in that case.
    builder.setOnDismissListener { onDismiss() }
    builder.create().show()
}
