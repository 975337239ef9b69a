package com.veldavik.mobile;

/**
 * Loads the parker's zone cash again, as when the zone cash screen opens.
 */
class RefreshRunnable implements Runnable {

	private final ZoneCashActivity activity;

	RefreshRunnable(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startLoadingThread();
	}
}
