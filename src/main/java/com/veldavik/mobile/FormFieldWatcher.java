/*
 * Lets the payment screen recolour its field labels after each edit to a watched field; the
 * before-change and during-change callbacks stay empty.
 */
package com.veldavik.mobile;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A filled-in field's label loses its error colour.
 */
class FormFieldWatcher implements TextWatcher {

	private final PaymentActivity activity;

	FormFieldWatcher(PaymentActivity activity) {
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
		// Called once the edit has been applied.
		activity.updateLabelColors();
	}
}
