/*
 * Text watcher for the ZIP field that hands every edit to PaymentActivity.checkZipCode; only the
 * after-change hook does anything.
 */
package com.veldavik.mobile;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A complete ZIP code closes the keyboard.
 */
class ZipCodeWatcher implements TextWatcher {

	private final PaymentActivity activity;

	ZipCodeWatcher(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, deletions included, so any length test is left to checkZipCode.
		activity.checkZipCode();
	}
}
