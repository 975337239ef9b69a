package com.veldavik.mobile;

/**
 * The zone cash screen can't go on: it is left as by its back button.
 */
class DismissRunnable implements Runnable {

	private final ZoneCashActivity activity;

	DismissRunnable(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
