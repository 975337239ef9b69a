package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * The zone takes no parking now: back to the space or plate screen.
 */
class LockoutListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final DurationShortcutActivity activity;

	LockoutListener(DurationShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.onNavigateBack();
	}
}
