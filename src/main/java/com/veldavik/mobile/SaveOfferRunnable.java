package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.OfferPackage;
import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * Buys one package of the offer (held, or on sale) with the card on file, keeping the auto-recharge
 * of an offer held (off the UI thread).
 */
class SaveOfferRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final String offerId;

	SaveOfferRunnable(ZoneCashActivity activity, String offerId) {
		this.activity = activity;
		this.offerId = offerId;
	}

	@Override
	public void run() {
		OfferPackage bought = null;
		int recharge = 0;
		for (ZoneCashOffer offer : activity.parkerOffers)
			if (offer.getId().equals(offerId)) {
				bought = offer;
				recharge = offer.isAutoRecharge() ? offer.getRechargeAmount() : 0;
			}
		for (int i = 0; bought == null && activity.newOffers != null && i < activity.newOffers.size(); i++)
			if (activity.newOffers.get(i).getId().equals(offerId))
				bought = activity.newOffers.get(i);
		activity.onSaveResponse(ApiClient.purchaseZoneCash(AppPrefs.getSessionToken(activity), offerId,
				bought == null ? 0 : Integer.parseInt(bought.getPrice()), recharge, AppPrefs.getUserId(activity)));
	}
}
