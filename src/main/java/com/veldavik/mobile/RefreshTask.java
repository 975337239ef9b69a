package com.veldavik.mobile;

/**
 * Fetches the spaces around the map's centre (close enough in, and none under way).
 */
class RefreshTask implements Runnable {

	private static final int MIN_ZOOM = 13;

	private final FindParkingActivity activity;

	RefreshTask(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.lastCameraTarget == null || activity.currentZoom < MIN_ZOOM || activity.requestInFlight)
			return;
		new Thread(new FetchZonesRunnable(activity, String.valueOf(activity.lastCameraTarget.latitude),
				String.valueOf(activity.lastCameraTarget.longitude))).start();
	}
}
