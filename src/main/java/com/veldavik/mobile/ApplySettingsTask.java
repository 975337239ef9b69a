/*
 * Sets the settings screen's check boxes from the loaded values, with 1 meaning on for the
 * reminder and receipt flags, and only then attaches the screen's change listeners and closes the
 * fetch dialog. This must run on the UI thread, since it touches views.
 */
package com.veldavik.mobile;

/**
 * Shows the settings loaded, then listens to the parker's changes (so showing them saves nothing).
 */
class ApplySettingsTask implements Runnable {

	private final OtherActivity activity;
	private final int sendReminder;
	private final boolean reminderSound;
	private final int enableReceipt;

	ApplySettingsTask(OtherActivity activity, int sendReminder, boolean reminderSound, int enableReceipt) {
		this.activity = activity;
		this.sendReminder = sendReminder;
		this.reminderSound = reminderSound;
		this.enableReceipt = enableReceipt;
	}

	@Override
	public void run() {
		activity.reminderCheckBox.setChecked(sendReminder == 1);
		activity.reminderSoundCheckBox.setChecked(reminderSound);
		activity.emailReceiptCheckBox.setChecked(enableReceipt == 1);
		// Listeners are attached after the setChecked calls above. Attached earlier, each
		// setChecked would fire a listener and save, or ask for an email, for values that were
		// only loaded.
		activity.autoLoginCheckBox.setOnCheckedChangeListener(activity.autoLoginListener);
		activity.reminderCheckBox.setOnCheckedChangeListener(activity.reminderListener);
		activity.reminderSoundCheckBox.setOnCheckedChangeListener(activity.reminderSoundListener);
		activity.emailReceiptCheckBox.setOnCheckedChangeListener(activity.emailReceiptListener);
		// The fetch dialog closes last, once the boxes show the loaded values and react to taps.
		activity.dismissFetchDialog();
	}
}
