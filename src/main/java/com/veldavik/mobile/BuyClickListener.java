package com.veldavik.mobile;

import android.view.View;

/**
 * The buy button of the zone cash on sale (ZoneCashActivity's first new offer).
 */
class BuyClickListener implements View.OnClickListener {

	private final ZoneCashActivity activity;

	BuyClickListener(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBuyButtonClick(view, activity.newOffers.get(0));
	}
}
