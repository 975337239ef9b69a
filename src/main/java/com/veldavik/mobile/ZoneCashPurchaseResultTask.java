package com.veldavik.mobile;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;

/**
 * The renewal is bought: the list is loaded again with the new balance. A refused purchase (no
 * card on file, card declined) is told as a card error.
 */
class ZoneCashPurchaseResultTask implements Runnable {

	private final ZoneCashListActivity activity;
	private final ApiResponse response;

	ZoneCashPurchaseResultTask(ZoneCashListActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.savingDailog != null && activity.savingDailog.isShowing())
			activity.savingDailog.dismiss();
		if (response.json == null) {
			DialogUtils.showErrorDialog(activity);
		} else if (response.json.optInt("status") == 200) {
			activity.loadingDailog.show();
			new Thread(new ZoneCashListLoadTask(activity)).start();
		} else {
			DialogUtils.showAlert(activity, Strings.get(R.string.pa_invalid_card_title),
					Strings.get(R.string.csa_sp_auth_error));
		}
	}
}
