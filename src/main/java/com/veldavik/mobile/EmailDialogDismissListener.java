package com.veldavik.mobile;

import android.content.DialogInterface;

import com.veldavik.mobile.util.AppPrefs;

/**
 * The prompt for an email address is closed: without one on file, receipts stay off.
 */
class EmailDialogDismissListener implements DialogInterface.OnDismissListener {

	private final OtherActivity activity;

	EmailDialogDismissListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!AppPrefs.hasEmailAddress(activity))
			activity.emailReceiptCheckBox.setChecked(false);
	}
}
