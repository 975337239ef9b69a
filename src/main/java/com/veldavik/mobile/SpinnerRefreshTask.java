package com.veldavik.mobile;

/**
 * Puts the fetched states into the plate screen's state list (on the UI thread).
 */
class SpinnerRefreshTask implements Runnable {

	private final LpnActivity activity;

	SpinnerRefreshTask(LpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.stateSpinner.setAdapter(activity.stateAdapter);
	}
}
