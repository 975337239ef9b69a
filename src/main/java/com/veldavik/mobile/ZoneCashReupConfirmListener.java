/*
 * Confirm handler that shows the saving dialog and then, on a new thread, buys the offer again
 * with its stored recharge amount. The answer goes to onPurchaseResponse.
 */
package com.veldavik.mobile;

import android.content.Context;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * Renew confirmed: the offer's recharge amount is bought again with the card on file.
 */
class ZoneCashReupConfirmListener implements ConfirmAcceptListener {

	private final ZoneCashListActivity activity;
	private final Context context;
	private final ZoneCashOffer offer;

	ZoneCashReupConfirmListener(ZoneCashListActivity activity, Context context, ZoneCashOffer offer) {
		this.activity = activity;
		this.context = context;
		this.offer = offer;
	}

	@Override
	public void onAccept() {
		activity.savingDailog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The recharge amount is passed as both the buy and the recharge argument.
				// onPurchaseResponse is called on the worker thread, not the UI thread.
				activity.onPurchaseResponse(ApiClient.purchaseZoneCash(AppPrefs.getSessionToken(context),
						offer.getId(), offer.getRechargeAmount(), offer.getRechargeAmount(),
						AppPrefs.getUserId(context)));
			}
		}).start();
	}
}
