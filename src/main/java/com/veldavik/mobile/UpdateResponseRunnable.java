package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;

/**
 * The price of the parking is known: the zone cash screen splits it between the offers checked;
 * otherwise the error is shown.
 */
class UpdateResponseRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final ApiResponse response;

	UpdateResponseRunnable(ZoneCashActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.rateDialog != null && activity.rateDialog.isShowing())
			activity.rateDialog.dismiss();
		if (response.json != null && response.json.optInt("status") == 200) {
			activity.onRateUpdate(response.json.optJSONObject("data").optInt("amountincents"));
		} else {
			activity.dismissLoading();
			DialogUtils.showErrorDialog(activity);
		}
	}
}
