/*
 * Passes every edit of the login screen's PIN field to the screen, which judges the new length;
 * the other two callbacks do nothing.
 */
package com.veldavik.mobile;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the PIN field after each change (LoginActivity.checkPinLength).
 */
class PinTextWatcher2 implements TextWatcher {

	private final LoginActivity activity;

	PinTextWatcher2(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Runs after each change, so a paste or a deletion is checked like a typed digit.
		activity.checkPinLength();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
