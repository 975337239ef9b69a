package com.veldavik.mobile;

import android.content.Intent;

import com.veldavik.mobile.util.AppPrefs;

/**
 * No email address on file: the profile opens for one; saved, it reports back to the history,
 * which then sends the receipt.
 */
class NoEmailListener implements Runnable {

	private final ParkerHistoryActivity activity;

	NoEmailListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AppPrefs.setProfileUpdatePending(activity, true);
		activity.startActivityForResult(new Intent(activity, ProfileActivity.class), activity.emailRequestCode);
	}
}
