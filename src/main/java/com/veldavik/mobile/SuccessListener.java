package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog.OnDoneButtonClickListener;

/**
 * The PIN is saved and the user is logged in: on to the next screen.
 */
class SuccessListener implements OnDoneButtonClickListener {

	private final CreatePinActivity activity;

	SuccessListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.onNavigateNext();
	}
}
