/*
 * Fills the zone cash history screen from the server's answer. The loading dialog closes, and the
 * offer's stored balance is shown whatever the answer is. A 200 status then refills the entries
 * and rebuilds the list adapter, while a missing body or any other status shows the error dialog
 * instead.
 */
package com.veldavik.mobile;

import android.view.View;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.HistoryEntry;

import org.json.JSONArray;

/**
 * Shows the offer's balance and its history, newest first, or the empty text.
 */
class HistoryResponseRunnable implements Runnable {

	private final ZoneCashHistoryActivity activity;
	private final ApiResponse response;

	HistoryResponseRunnable(ZoneCashHistoryActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing())
			activity.loadingDialog.dismiss();
		if (activity.offerBalance != null)
			activity.balanceText.setText(DialogUtils.formatCents(Integer.parseInt(activity.offerBalance)));
		if (response.json == null || response.json.optInt("status") != 200) {
			DialogUtils.showErrorDialog(activity);
			return;
		}
		JSONArray list = response.json.optJSONArray("data");
		// Clearing first stops a reload from duplicating entries.
		activity.entries.clear();
		// A missing data array leaves the list empty, which shows the no-history text.
		for (int i = 0; list != null && i < list.length(); i++)
			activity.entries.add(new HistoryEntry(list.optJSONObject(i)));
		activity.noHistoryText.setVisibility(activity.entries.isEmpty() ? View.VISIBLE : View.GONE);
		activity.entryAdapter = new ArrayAdapter<HistoryEntry>(activity, R.layout.spinner_row, R.id.spinnerRow,
				activity.entries);
		activity.historyList.setAdapter(activity.entryAdapter);
	}
}
