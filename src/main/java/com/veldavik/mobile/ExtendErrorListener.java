package com.veldavik.mobile;

import android.app.Activity;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * The extension failed: the payment screen (payment method or zone cash) closes.
 */
class ExtendErrorListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final Activity activity;

	ExtendErrorListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.finish();
	}
}
