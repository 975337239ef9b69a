package com.veldavik.mobile.offers;

import android.view.View;

import com.veldavik.mobile.util.OfferPackage;
import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * What the parker does with the zone cash offers of the zone cash payment screen (OfferRowBinder's
 * rows, and the offer on sale).
 */
public interface OfferActionCallbacks {

	/** The offer held was checked or unchecked to pay with (the view is its check box). */
	void onExistingOfferChecked(View view, ZoneCashOffer offer);

	void onReupOfferClick(View view, ZoneCashOffer offer);

	void onBuyButtonClick(View view, OfferPackage offer);

	/** An auto-recharge amount in cents was picked for the offer held, 0 for none. */
	void onOfferAutoRechargeToggle(View view, ZoneCashOffer offer, int fee);
}
