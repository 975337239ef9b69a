/*
 * Applies the server's answer to an auto-recharge change. After the updating dialog closes, the
 * saved offer in the data object is matched by id against the parker's offers held by the screen.
 * Each match takes the saved auto-recharge flag and recharge amount.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ZoneCashOffer;

import org.json.JSONObject;

/**
 * The auto-recharge change is saved: the offer held takes it; otherwise the error is shown.
 */
class OfferResponseRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final ApiResponse response;

	OfferResponseRunnable(ZoneCashActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.updatingDialog != null && activity.updatingDialog.isShowing())
			activity.updatingDialog.dismiss();
		// A missing body, a non-200 status or a missing data object each count as a failure.
		JSONObject saved = response.json == null || response.json.optInt("status") != 200 ? null
				: response.json.optJSONObject("data");
		if (saved == null) {
			DialogUtils.showErrorDialog(activity);
			return;
		}
		for (ZoneCashOffer offer : activity.parkerOffers)
			if (offer.getId().equals(saved.optString("offerid"))) {
				offer.setAutoRecharge(saved.optBoolean("autorecharge"));
				offer.setRechargeAmount(saved.optInt("rechargeamount"));
			}
	}
}
