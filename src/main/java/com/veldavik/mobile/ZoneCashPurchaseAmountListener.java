/*
 * Stores the cents of the amount picked in the purchase spinner into buyAmountCents, which the
 * purchase confirm step sends.
 */
package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

/**
 * The amount of zone cash to buy.
 */
class ZoneCashPurchaseAmountListener implements AdapterView.OnItemSelectedListener {

	private final ZoneCashPurchaseActivity activity;

	ZoneCashPurchaseAmountListener(ZoneCashPurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the shared amounts list, so that list must not change between binding
		// and selection.
		activity.buyAmountCents = activity.amounts.get(position).getCents();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
