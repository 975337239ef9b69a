/*
 * Finds the given country's row in the screen's country adapter and selects that row in the prefix
 * spinner; if the country is absent, the selection stays as it was.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.util.Country;

/**
 * Selects the saved country in the phone prefix spinner.
 */
class PreselectCountryTask implements Runnable {

	private final MobileVerificationActivity activity;
	private final Country country;

	PreselectCountryTask(MobileVerificationActivity activity, Country country) {
		this.activity = activity;
		this.country = country;
	}

	@Override
	public void run() {
		Country[] countries = activity.countryAdapter.countries;
		for (int i = 0; i < countries.length; i++) {
			// Compared by reference, not equals, so the country must be the very object held in
			// the adapter's array.
			if (countries[i] == country) {
				activity.prefixSpinner.setSelection(i);
				return;
			}
		}
	}
}
