package com.veldavik.mobile;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * The map moved: once it rests (a second later) close enough in, the spaces around its centre are
 * fetched again.
 */
class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

	private static final long REFRESH_DELAY = 1000;

	private final FindParkingActivity activity;

	CameraChangeListener(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		activity.previousZoom = activity.currentZoom;
		activity.currentZoom = position.zoom;
		activity.lastCameraTarget = position.target;
		activity.handler.removeCallbacks(activity.refreshTask);
		activity.handler.postDelayed(activity.refreshTask, REFRESH_DELAY);
	}
}
