package com.veldavik.mobile;

import android.content.DialogInterface;

/**
 * Play Services can't show the map and the parker cancels its dialog: the screen closes.
 */
class PlayServicesDialogListener implements DialogInterface.OnCancelListener {

	private final FindParkingActivity activity;

	PlayServicesDialogListener(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
