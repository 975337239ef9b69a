/*
 * Records the phone prefix of the country picked in the prefix spinner, so later steps on the
 * verification screen can read selectedPhone.
 */
package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

/**
 * The country chosen in the spinner gives the phone number's prefix.
 */
class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

	private final MobileVerificationActivity activity;

	SpinnerSelectionListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position indexes countryAdapter, so the spinner's rows must come from that adapter in
		// the same order; each pick overwrites selectedPhone.
		activity.selectedPhone = activity.countryAdapter.getCountry(position).getPhonePrefix();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
