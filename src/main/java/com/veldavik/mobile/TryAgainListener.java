package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog.OnDoneButtonClickListener;

/**
 * The two PINs differ: both fields are emptied to enter it again.
 */
class TryAgainListener implements OnDoneButtonClickListener {

	private final CreatePinActivity activity;

	TryAgainListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.clearPinFields();
	}
}
