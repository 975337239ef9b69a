package com.veldavik.mobile;

import android.widget.CompoundButton;

import com.veldavik.mobile.util.AppPrefs;

/**
 * The reminder's sound on or off: kept on the device for the reminder, and other settings are saved.
 */
class ReminderSoundCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final OtherActivity activity;

	ReminderSoundCheckListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		AppPrefs.setReminderSoundEnabled(activity, checked);
		activity.saveSettings();
	}
}
