package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * No location is known: the find-parking screen closes.
 */
class NoGpsListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final FindParkingActivity activity;

	NoGpsListener(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.finish();
	}
}
