package com.veldavik.mobile;

/**
 * The parker does not park the plate again: back to the plate box.
 */
class CancelSessionAction implements Runnable {

	private final LpnActivity activity;

	CancelSessionAction(LpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refocusLpnInput();
	}
}
