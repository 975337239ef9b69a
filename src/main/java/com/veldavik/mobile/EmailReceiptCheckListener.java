package com.veldavik.mobile;

import android.widget.CompoundButton;

/**
 * Receipts by email on or off: turned on, they need an email address on file first.
 */
class EmailReceiptCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final OtherActivity activity;

	EmailReceiptCheckListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean checked) {
		if (checked)
			activity.ensureEmailAddress();
		else
			activity.saveSettings();
	}
}
