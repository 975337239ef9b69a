/*
 * Runs a dialog where the user enters a validation code for a payment session.
 * showValidationDialog builds and shows the dialog, bindDialogViews styles it, and
 * setUpDialogListeners wires typing, clear, cancel and confirm. A confirm with an alphanumeric
 * code calls observeValidationResult, which follows the view model's LiveData through its loading,
 * success and error states. Controller fields carry state across these calls: pendingOfferType
 * keeps the typed text, hasPaymentOffers marks a shown invalid-code error, isSessionCard marks a
 * cancel so that a later success is ignored, and showSmsOffer is true while the dialog is up.
 */
package app.checkout

import android.app.Activity
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.google.android.material.textfield.TextInputLayout

import app.binding.DialogValidationBinding
import app.display.BaseConfirmPaymentController
import app.format.isAlphanumericCode
import extensions.clicks
import io.parking.core.R
import snackbar.SnackbarBuilder as BannerBuilder
import snackbar.SnackbarMessage as BannerMessage

import io.parking.core.data.Status

/**
 * Observe any validation status that is returned from the view model
 */
fun BaseConfirmPaymentController.observeValidationResult(
    code: String,
    alertDialog: AlertDialog,
    activity: Activity,
    textEntry: TextInputLayout,
    confirm: Button,
    progressIndicator: ProgressBar
) {
    // Each confirm click requests a fresh LiveData and observes it with this controller as the
    // lifecycle owner.
    val result = viewModel.addValidationCode(code)
    result.observe(this) {
        when (it.status) {
            Status.LOADING -> {
                alertDialog.setCanceledOnTouchOutside(false)
                progressIndicator.visibility = View.VISIBLE
                confirm.visibility = View.INVISIBLE
                // Resetting the cancel flag here lets this request's success be handled, unless
                // Cancel is pressed while it is loading.
                isSessionCard = false
            }
            // If Cancel set isSessionCard after loading began, the success is dropped and the
            // dialog, already dismissed, is left as it is.
            Status.SUCCESS -> if (!isSessionCard) {
                // A success without data or an id returns while the observer is still attached, so
                // a later emission on this LiveData can still be handled.
                val id = it.data?.id ?: return@observe
                result.removeObservers(this)
                viewModel.setQuoteId(id)
                viewModel.setValidationCode(code)
                // Dismissing fires the dismiss listener, which also clears pendingOfferType and
                // hasPaymentOffers.
                alertDialog.dismiss()
                val message = activity.resources.getString(R.string.validation_code_verified,
                    code)
                BannerBuilder(activity)
                    .setMessage(BannerMessage.fromText(message))
                    .show()
            }
            Status.ERROR -> {
                // The observer is detached before the showing check, so an error stops observation
                // even when the dialog is gone.
                result.removeObservers(this)
                // A dialog already dismissed (Cancel, back) is left alone.
                if (!alertDialog.isShowing) return@observe
                progressIndicator.visibility = View.INVISIBLE
                confirm.visibility = View.VISIBLE
                textEntry.error =
                    activity.resources.getString(R.string.validation_code_invalid_error)
                // Marking the error lets setUpDialogListeners show it again if the listeners are
                // set up anew.
                hasPaymentOffers = true
            }
            null -> {}
        }
    }
}

/**
 * Show the validation dialog
 */
fun BaseConfirmPaymentController.showValidationDialog() {
    // With no activity attached, nothing is shown and no analytics event is logged.
    val activity = this.activity ?: return
    val alertDialogBuilder = AlertDialog.Builder(activity)
    val alertDialogBinding = DialogValidationBinding.inflate(activity.layoutInflater)
    //restore the previously entered code and keep it updated while the user types
    alertDialogBinding.validationCodeEditText.setText(pendingOfferType)
    alertDialogBinding.validationCodeEditText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            pendingOfferType = s?.toString() ?: ""
        }
    })

    val alertDialog = alertDialogBuilder
        .setView(alertDialogBinding.root)
        .create()
    // showSmsOffer stays true until the dismiss listener resets it.
    showSmsOffer = true
    alertDialog.show()
    analyticsTracker.logEvent("create_session_validation")

    bindDialogViews(alertDialogBinding, alertDialog, activity)
}

/**
 * Style the dialog views and set up their listeners
 */
fun BaseConfirmPaymentController.bindDialogViews(
    alertView: DialogValidationBinding,
    alertDialog: AlertDialog,
    activity: Activity
) {
    //apply styles
    ImageViewCompat.setImageTintList(
        alertView.icon,
        ColorStateList.valueOf(navigationTint)
    )
    alertView.buttonCancel.setTextColor(navigationTint)
    alertView.buttonConfirm.setTextColor(navigationTint)
    //apply commercial zone style if selected
    if (args.getBoolean("isCommercialZoneSelected")) {
        alertView.accentView.setBackgroundColor(ContextCompat.getColor(activity,
            R.color.grape))
        alertView.messageText.setTextColor(ContextCompat.getColor(activity,
            R.color.grape))
    }

    //get references to views
    val validationCodeEditText = alertView.validationCodeEditText
    val validationTextInputLayout = alertView.validationTextInputLayout
    val clearTextButton = alertView.clearButton
    val confirm = alertView.buttonConfirm
    val cancel = alertView.buttonCancel
    val progressIndicator = alertView.progressBar

    //set up listeners
    setUpDialogListeners(
        validationCodeEditText,
        validationTextInputLayout,
        clearTextButton,
        confirm,
        activity,
        alertDialog,
        cancel,
        progressIndicator)
}

/**
 * Set up the dialog click /events
 */
fun BaseConfirmPaymentController.setUpDialogListeners(
    textEntry: EditText,
    textLayout: TextInputLayout,
    clearTextButton: ImageView,
    confirm: Button,
    activity: Activity,
    alert: AlertDialog,
    cancel: Button,
    progressIndicator: ProgressBar
) {

    //listen for input and clear the error when new text is typed
    textEntry.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
        {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The error clears only when the edit replaces no characters. Typing a letter gives
            // before = 0 and clears it, while a backspace gives before = 1 and leaves it in place.
            if (before == 0) textLayout.error = ""
        }

        override fun afterTextChanged(s: Editable?) {}
    })
    clearTextButton.setOnClickListener {
        textEntry.text.clear()
        textLayout.error = ""
        // Clearing the text also drops the flag, so the error is not shown again on a later setup.
        hasPaymentOffers = false
    }
    cancel.setOnClickListener {
        // This flag makes a pending success branch in observeValidationResult skip its work.
        isSessionCard = true
        alert.dismiss()
        val message = activity.resources.getString(R.string.new_session)
        BannerBuilder(activity)
            .setMessage(BannerMessage.fromText(message))
            .show()
    }
    // Runs on every dismissal, whether by success, Cancel or touching outside, so the typed code
    // is discarded each time.
    alert.setOnDismissListener {
        showSmsOffer = false
        pendingOfferType = ""
        hasPaymentOffers = false
    }

    //show validation error if needed
    if (hasPaymentOffers) {
        showError(textLayout,
            activity.resources.getString(R.string.validation_code_invalid_error))
    }
    // The click subscription is added through newWallet to the screen's disposables.
    newWallet.addTo(confirm.clicks()
        .subscribe {
            // Outside touches are allowed again on each click, and a LOADING state turns them off
            // once more.
            alert.setCanceledOnTouchOutside(true)
            val text = textEntry.text.toString()
            if (text.isAlphanumericCode()) {
                observeValidationResult(text, alert, activity, textLayout,
                    confirm, progressIndicator)
            } else {
                // A rejected code never reaches the view model; it only sets the flag, shows the
                // error, and keeps confirm visible.
                hasPaymentOffers = true
                showError(textLayout,
                    activity.resources.getString(R.string.validation_code_invalid_error))
                progressIndicator.visibility = View.INVISIBLE
                confirm.visibility = View.VISIBLE
            }
        })
}

/**
 * Show an error on the layout, styled for the commercial zone when it is selected
 */
fun BaseConfirmPaymentController.showError(
    textLayout: TextInputLayout,
    resources: String
) {
    // The purple appearance is applied only in the commercial zone. Otherwise the layout keeps
    // whatever error appearance it already has.
    if (args
            .getBoolean("isCommercialZoneSelected")
    ) {
        textLayout.setErrorTextAppearance(R.style.ErrorTextPurple)
    }
    textLayout.error = resources
}
