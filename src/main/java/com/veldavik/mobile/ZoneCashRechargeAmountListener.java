/*
 * Stores the cents of the amount picked in the recharge spinner into rechargeAmountCents, which is
 * sent with the buy amount on purchase.
 */
package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

/**
 * The amount bought again when the zone cash runs out.
 */
class ZoneCashRechargeAmountListener implements AdapterView.OnItemSelectedListener {

	private final ZoneCashPurchaseActivity activity;

	ZoneCashRechargeAmountListener(ZoneCashPurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Reads the same amounts list as the purchase spinner, so both spinners choose among one
		// offer's amounts.
		activity.rechargeAmountCents = activity.amounts.get(position).getCents();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
