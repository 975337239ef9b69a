package com.veldavik.mobile;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;

/**
 * The zone cash is bought: the parking may be paid from it, and the zone cash is loaded again. A
 * refused purchase (no card on file, card declined) is told as a card error.
 */
class SaveResponseRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final ApiResponse response;

	SaveResponseRunnable(ZoneCashActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.saveDialog != null && activity.saveDialog.isShowing())
			activity.saveDialog.dismiss();
		if (response.json == null) {
			DialogUtils.showErrorDialog(activity);
		} else if (response.json.optInt("status") == 200) {
			activity.pendingOfferId = response.json.optJSONObject("data").optString("offerid");
			activity.refreshRunnable.run();
		} else {
			DialogUtils.showAlert(activity, Strings.get(R.string.pa_invalid_card_title),
					Strings.get(R.string.csa_sp_auth_error));
		}
	}
}
