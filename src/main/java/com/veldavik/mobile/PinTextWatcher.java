package com.veldavik.mobile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import com.veldavik.mobile.util.DialogUtils;

/**
 * Once a PIN field has four digits, the PIN goes on to the confirm field, and the confirm field
 * drops the keyboard.
 */
class PinTextWatcher implements TextWatcher {

	private final CreatePinActivity activity;
	private final EditText field;

	PinTextWatcher(CreatePinActivity activity, EditText field) {
		this.activity = activity;
		this.field = field;
	}

	@Override
	public void afterTextChanged(Editable text) {
		if (text.length() == 4) {
			if (field == activity.pinTextBox)
				activity.confirmPinTextBox.requestFocus();
			else
				DialogUtils.hideSoftKeyboard(activity);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
