package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Saves the other settings on the server (off the UI thread): reminders and their sound, receipts
 * by email, keep me signed in and the language.
 */
class SaveSettingsTask implements Runnable {

	private final OtherActivity activity;

	SaveSettingsTask(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.saveSettings(activity.reminderCheckBox.isChecked(),
				activity.reminderSoundCheckBox.isChecked(), activity.emailReceiptCheckBox.isChecked(),
				activity.autoLoginCheckBox.isChecked(), AppPrefs.getLanguageTag(activity));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onSettingsSaved(response);
			}
		});
	}
}
