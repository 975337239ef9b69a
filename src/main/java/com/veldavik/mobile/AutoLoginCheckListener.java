package com.veldavik.mobile;

import android.widget.CompoundButton;

/**
 * Keep me signed in, checked or not: other settings are saved.
 */
class AutoLoginCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final OtherActivity activity;

	AutoLoginCheckListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		activity.saveSettings();
	}
}
