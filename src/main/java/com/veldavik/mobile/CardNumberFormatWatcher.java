/*
 * Rewrites the card number field after each edit so that its digits stand in groups of four joined
 * by dashes, dropping any other character.
 */
package com.veldavik.mobile;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Writes the card number in groups of four digits with dashes, e.g. 4242-4242-4242-4242.
 */
class CardNumberFormatWatcher implements TextWatcher {

	private final PaymentActivity activity;
	private boolean formatting;

	CardNumberFormatWatcher(PaymentActivity activity) {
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
		// Replacing the text below fires afterTextChanged again; this flag stops that nested call
		// from formatting a second time.
		if (formatting)
			return;
		String digits = s.toString().replaceAll("[^0-9]", "");
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A dash goes before every fourth digit after the first group, e.g. digits 424242424
			// become 4242-4242-4.
			if (i > 0 && i % 4 == 0)
				formatted.append('-');
			formatted.append(digits.charAt(i));
		}
		// Text that is already formatted is left alone, which also ends the cycle of edits.
		if (!formatted.toString().equals(s.toString())) {
			formatting = true;
			s.replace(0, s.length(), formatted);
			formatting = false;
		}
	}
}
