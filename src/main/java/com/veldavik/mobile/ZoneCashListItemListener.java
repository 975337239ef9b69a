package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

import com.veldavik.mobile.util.ZoneAmount;
import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * An auto-recharge amount picked on a row of the zone cash list (the spinner's tag is the offer).
 */
class ZoneCashListItemListener implements AdapterView.OnItemSelectedListener {

	private final ZoneCashListActivity activity;

	ZoneCashListItemListener(ZoneCashListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		ZoneAmount amount = (ZoneAmount) parent.getItemAtPosition(position);
		activity.startReup(view, (ZoneCashOffer) parent.getTag(), amount.getCents());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
