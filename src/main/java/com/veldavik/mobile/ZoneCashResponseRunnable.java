package com.veldavik.mobile;

import android.view.View;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ZoneCashOffer;

import org.json.JSONArray;

/**
 * The parker's zone cash is loaded: the offers held are listed, none checked yet; if the server
 * can't say, the generic error closes the screen.
 */
class ZoneCashResponseRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final ApiResponse response;

	ZoneCashResponseRunnable(ZoneCashActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (response.json == null || response.json.optInt("status") != 200) {
			activity.dismissLoading();
			DialogUtils.showErrorDialog(activity, activity.dismissRunnable);
			return;
		}
		JSONArray list = response.json.optJSONArray("data");
		activity.parkerOffers.clear();
		activity.selectedOffers.clear();
		for (int i = 0; list != null && i < list.length(); i++)
			activity.parkerOffers.add(new ZoneCashOffer(list.optJSONObject(i)));
		activity.showOffers(false);
		activity.showZoneCashOffers();
		// With one offer held, the price is asked for and the screen shows when it comes.
		if (activity.parkerOffers.size() != 1) {
			activity.dismissLoading();
			activity.findViewById(R.id.zoneCashScroll).setVisibility(View.VISIBLE);
		}
	}
}
