package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

/**
 * Groups the find-parking map's zone markers that lie close together.
 */
public class ClusterRenderer extends ClusterManager<ZoneMarker> {

	public ClusterRenderer(Context context, Activity activity, GoogleMap map) {
		super(context, map);
	}
}
