package com.veldavik.mobile;

/**
 * Loads the parker's zone cash (off the UI thread).
 */
class ZoneCashLoadRunnable implements Runnable {

	private final ZoneCashActivity activity;

	ZoneCashLoadRunnable(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.requestZoneCash();
	}
}
