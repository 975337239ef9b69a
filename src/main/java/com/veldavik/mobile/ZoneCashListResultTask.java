/*
 * Applies a loaded zone cash list to the list screen. It closes the loading dialog, rebuilds the
 * shared offers list from the data array and binds a fresh OfferService adapter. On failure it
 * shows the error dialog, and on no offers it shows the empty state.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.adapter.OfferService;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ZoneCashOffer;

import org.json.JSONArray;

/**
 * Shows the loaded offers in the list, or the empty text when the parker holds none.
 */
class ZoneCashListResultTask implements Runnable {

	private final ZoneCashListActivity activity;
	private final ApiResponse response;

	ZoneCashListResultTask(ZoneCashListActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.loadingDailog != null && activity.loadingDailog.isShowing())
			activity.loadingDailog.dismiss();
		// A missing body or any status other than 200 shows the error and leaves offers and the
		// current adapter untouched.
		if (response.json == null || response.json.optInt("status") != 200) {
			DialogUtils.showErrorDialog(activity);
			return;
		}
		JSONArray list = response.json.optJSONArray("data");
		// The list is cleared before refilling so a reload does not duplicate rows; a missing data
		// array leaves it empty.
		activity.offers.clear();
		for (int i = 0; list != null && i < list.length(); i++)
			activity.offers.add(new ZoneCashOffer(list.optJSONObject(i)));
		// An empty list returns before any adapter is built.
		if (activity.offers.isEmpty()) {
			activity.showEmptyState();
			return;
		}
		activity.offerService = new OfferService(activity, activity.offers, activity, activity.itemSelectedListener);
		activity.zoneCashList.setAdapter(activity.offerService);
	}
}
