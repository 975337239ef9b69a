package com.veldavik.mobile;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the fetched zones (on the UI thread): heat maps of free, expiring and occupied spaces
 * with the server's map settings, otherwise a marker a zone and its spaces. Without a map (no Play
 * Services) nothing is drawn.
 */
class ApiResultRunnable implements Runnable {

	private final FindParkingActivity activity;
	private final ApiResponse response;

	ApiResultRunnable(FindParkingActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		activity.dismissLoadingDialog();
		JSONObject json = response.json;
		if (json == null || json.optInt("status") != 200) {
			DialogUtils.showErrorDialog(activity);
			return;
		}
		JSONArray zones = json.optJSONArray("data");
		if (zones == null || activity.map == null)
			return;
		if (activity.serverConfig.isValid()) {
			activity.addHeatMaps(zones);
		} else {
			activity.addSpaceMarkers(zones);
			activity.clusterManager.clearItems();
			for (int i = 0; i < zones.length(); i++) {
				JSONObject zone = zones.optJSONObject(i);
				ZoneMarker marker = new ZoneMarker(new ParkerSession(zone),
						new LatLng(zone.optDouble("latitude"), zone.optDouble("longitude")));
				activity.spacesByKey.put(zone.optString("zone_id"), marker);
				activity.clusterManager.addItem(marker);
			}
			activity.clusterManager.cluster();
		}
	}
}
