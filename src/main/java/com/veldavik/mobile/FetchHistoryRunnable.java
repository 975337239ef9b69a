/*
 * Loads the parker's history on a worker thread and applies it on the UI thread, because the list,
 * adapter and dialogs belong to the screen. The progress dialog closes first. A missing body or a
 * non-200 status shows the error dialog and leaves the old list as it was.
 */
package com.veldavik.mobile;

import android.view.View;

import com.veldavik.mobile.adapter.EntryAdapter;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerEntry2;

import org.json.JSONArray;

/**
 * Fetches the parking history (off the UI thread), then lists it, or says there is none; without
 * an answer the error is shown.
 */
class FetchHistoryRunnable implements Runnable {

	private final ParkerHistoryActivity activity;

	FetchHistoryRunnable(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.getParkerHistory();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.historyProgress != null && activity.historyProgress.isShowing())
					activity.historyProgress.dismiss();
				if (response.json == null || response.json.optInt("status") != 200) {
					DialogUtils.showErrorDialog(activity);
					return;
				}
				JSONArray list = response.json.optJSONArray("data");
				// Clearing first stops a reload from duplicating entries.
				activity.entries.clear();
				// A missing data array is treated as empty, so the empty-history text is shown.
				for (int i = 0; list != null && i < list.length(); i++)
					activity.entries.add(new ParkerEntry2(list.optJSONObject(i)));
				activity.entryAdapter = new EntryAdapter(activity, activity.entries);
				activity.historyList.setAdapter(activity.entryAdapter);
				activity.emptyHistoryText.setVisibility(activity.entries.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
