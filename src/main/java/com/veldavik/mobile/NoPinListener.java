package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog.OnDoneButtonClickListener;

/**
 * The PIN is not four digits: both fields are emptied to enter it again.
 */
class NoPinListener implements OnDoneButtonClickListener {

	private final CreatePinActivity activity;

	NoPinListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.clearPinFields();
	}
}
