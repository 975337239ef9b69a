package com.veldavik.mobile;

/**
 * Puts the countries in the phone prefix spinner.
 */
class SpinnerSetupTask implements Runnable {

	private final MobileVerificationActivity activity;

	SpinnerSetupTask(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.prefixSpinner.setAdapter(activity.countryAdapter);
	}
}
