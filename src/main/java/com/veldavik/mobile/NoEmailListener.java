package com.veldavik.mobile;

import android.app.Activity;
import android.content.Intent;

import com.veldavik.mobile.util.AppPrefs;

/**
 * No email address on file: the profile opens for one; saved, it reports back (RESULT_OK) to the
 * screen that asked, under its request code: the history then sends the receipt, other settings
 * turn receipts on.
 */
class NoEmailListener implements Runnable {

	private final Activity activity;
	private final int requestCode;

	NoEmailListener(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	/** The history's prompt, under its request code. */
	NoEmailListener(ParkerHistoryActivity activity) {
		this(activity, activity.emailRequestCode);
	}

	@Override
	public void run() {
		AppPrefs.setProfileUpdatePending(activity, true);
		activity.startActivityForResult(new Intent(activity, ProfileActivity.class), requestCode);
	}
}
