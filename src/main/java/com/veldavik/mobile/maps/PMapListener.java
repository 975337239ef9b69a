/*
 * Forwards each location fix the map reports to the find-parking screen it was built with.
 */
package com.veldavik.mobile.maps;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.veldavik.mobile.FindParkingActivity;

/**
 * Passes the map's location fixes to the find-parking screen.
 */
public class PMapListener implements GoogleMap.OnMyLocationChangeListener {

	private final FindParkingActivity activity;

	public PMapListener(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Each fix is passed on unchanged, so any filtering happens in the activity.
		activity.onMyLocationChange(location);
	}
}
