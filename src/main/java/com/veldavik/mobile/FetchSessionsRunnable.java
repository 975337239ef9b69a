package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;

/**
 * Fetches the parker's running sessions (off the UI thread) into SessionManager, then lets the
 * history offer cancelling the selected one if it still runs.
 */
class FetchSessionsRunnable implements Runnable {

	private final ParkerHistoryActivity activity;

	FetchSessionsRunnable(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ApiResponse response = ApiClient.getSession();
		if (response.json != null && response.json.optInt("status") == 200)
			ParkingDataSync.syncSession(response.json);
		else
			SessionManager.setParkerEntries(new ArrayList<ParkerEntry>());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadActiveSession();
			}
		});
	}
}
