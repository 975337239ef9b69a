package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * The session can't be extended: back to it.
 */
class NoShortcutsListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final DurationShortcutActivity activity;

	NoShortcutsListener(DurationShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.onNavigateBack();
	}
}
