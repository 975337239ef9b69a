/*
 * Takes the operator's offer list on the UI thread. Only the first offer is kept as selectedOffer.
 * Its amounts fill the shared amounts list, and the purchase and recharge spinners are both bound
 * to their adapters.
 */
package com.veldavik.mobile;

import android.content.Context;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.OfferPackage;

import org.json.JSONArray;

/**
 * The operator's first offer is the one bought: both spinners offer its amounts.
 */
class ZoneCashOffersResultTask implements Runnable {

	private final ZoneCashPurchaseActivity activity;
	private final ApiResponse response;
	private final Context context;

	ZoneCashOffersResultTask(ZoneCashPurchaseActivity activity, ApiResponse response, Context context) {
		this.activity = activity;
		this.response = response;
		this.context = context;
	}

	@Override
	public void run() {
		activity.dismissDialog();
		// An error status, a missing body and a missing data array all become null, so they share
		// the empty-list branch and its error dialog.
		JSONArray offers = response.json == null || response.json.optInt("status") != 200 ? null
				: response.json.optJSONArray("data");
		if (offers == null || offers.length() == 0) {
			DialogUtils.showErrorDialog(context);
			return;
		}
		activity.selectedOffer = new OfferPackage(offers.optJSONObject(0));
		// amounts is refilled in place before the spinners are bound, so the amount listeners
		// index into the new list.
		activity.amounts.clear();
		activity.amounts.addAll(activity.selectedOffer.getAmounts());
		activity.purchaseSpinner.setAdapter(activity.purchaseAdapter);
		activity.rechargeSpinner.setAdapter(activity.rechargeAdapter);
	}
}
