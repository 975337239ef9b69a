package com.veldavik.mobile;

/**
 * The parker parks the plate again though a session for it runs: on to the duration screen.
 */
class ContinueSessionAction implements Runnable {

	private final LpnActivity activity;

	ContinueSessionAction(LpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.openDurationShortcut();
	}
}
