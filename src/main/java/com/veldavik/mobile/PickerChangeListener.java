package com.veldavik.mobile;

/**
 * Passes the duration picker's changes to the duration screen.
 */
class PickerChangeListener implements DurationListener {

	private final DurationActivity activity;

	PickerChangeListener(DurationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDurationChanged(int currentDuration) {
		activity.onDurationChanged(currentDuration);
	}
}
