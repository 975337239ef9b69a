package com.veldavik.mobile;

import android.view.View;

import com.veldavik.mobile.util.RecentPlate;

/**
 * A tap on a recent plate puts it in the plate box.
 */
class RecentItemClickListener implements View.OnClickListener {

	private final LpnActivity activity;
	private final RecentPlate plate;

	RecentItemClickListener(LpnActivity activity, RecentPlate plate) {
		this.activity = activity;
		this.plate = plate;
	}

	@Override
	public void onClick(View view) {
		activity.lpnEditText.setText(plate.getLpn());
	}
}
