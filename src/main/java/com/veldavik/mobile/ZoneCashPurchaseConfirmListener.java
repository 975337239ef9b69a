/*
 * On confirmation, shows the loading dialog and sends the purchase on a new thread. The request
 * carries the selected offer's id, the buy and recharge amounts and the stored session. The answer
 * is then handed to handleResult on the UI thread.
 */
package com.veldavik.mobile;

import android.content.Context;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Purchase confirmed: the chosen amounts of the offer are bought with the card on file.
 */
class ZoneCashPurchaseConfirmListener implements ConfirmAcceptListener {

	private final ZoneCashPurchaseActivity activity;
	private final Context context;

	ZoneCashPurchaseConfirmListener(ZoneCashPurchaseActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onAccept() {
		activity.loadingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// selectedOffer, buyAmountCents and rechargeAmountCents are read on the worker
				// thread when it runs, so the offers load and both spinners must have set them
				// already.
				final ApiResponse response = ApiClient.purchaseZoneCash(AppPrefs.getSessionToken(context),
						activity.selectedOffer.getId(), activity.buyAmountCents, activity.rechargeAmountCents,
						AppPrefs.getUserId(context));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.handleResult(response);
					}
				});
			}
		}).start();
	}
}
