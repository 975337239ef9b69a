package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * The extension failed: the payment-method screen closes.
 */
class ExtendErrorListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final PaymentMethodActivity activity;

	ExtendErrorListener(PaymentMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.finish();
	}
}
