package com.veldavik.mobile;

import android.widget.CompoundButton;

/**
 * Reminders on or off: other settings are saved.
 */
class ReminderCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final OtherActivity activity;

	ReminderCheckListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		activity.saveSettings();
	}
}
