package com.veldavik.mobile;

import android.content.Intent;

import com.google.maps.android.clustering.ClusterManager;
import com.veldavik.mobile.util.SessionManager;

/**
 * A tap on a zone of the map selects it and shows its details.
 */
class MarkerClickListener implements ClusterManager.OnClusterItemClickListener<ZoneMarker> {

	private final FindParkingActivity activity;

	MarkerClickListener(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onClusterItemClick(ZoneMarker marker) {
		SessionManager.setSelectedZone(marker.zone);
		activity.startActivity(new Intent(activity, ZoneInfoActivity.class));
		return true;
	}
}
