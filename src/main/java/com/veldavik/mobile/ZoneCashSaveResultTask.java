/*
 * Applies the outcome of an auto-recharge change to the list screen's selectedOffer, using the
 * isRecharging flag and selectedAmount that the screen set before the request.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;

/**
 * The auto-recharge change is saved: the offer takes the amount; otherwise the error is shown.
 */
class ZoneCashSaveResultTask implements Runnable {

	private final ZoneCashListActivity activity;
	private final ApiResponse response;

	ZoneCashSaveResultTask(ZoneCashListActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.offersDialog != null && activity.offersDialog.isShowing())
			activity.offersDialog.dismiss();
		if (response.json != null && response.json.optInt("status") == 200) {
			// Only a status of 200 updates the local offer. A recharge turned off keeps its
			// previous amount, because setRechargeAmount runs only when isRecharging is true.
			activity.selectedOffer.setAutoRecharge(activity.isRecharging);
			if (activity.isRecharging)
				activity.selectedOffer.setRechargeAmount(activity.selectedAmount);
		} else {
			DialogUtils.showErrorDialog(activity);
		}
	}
}
