/*
 * Zooms the map on a tapped cluster of zone markers, two zoom levels closer and centred on the
 * cluster's position.
 */
package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

/**
 * A tap on a group of zones zooms the map in on it.
 */
class ClusterClickListener implements ClusterManager.OnClusterClickListener<ZoneMarker> {

	private final GoogleMap map;

	ClusterClickListener(Context context, Activity activity, GoogleMap map, ClusterManager<ZoneMarker> clusterManager) {
		this.map = map;
	}

	@Override
	public boolean onClusterClick(Cluster<ZoneMarker> cluster) {
		// The new zoom builds on the current one, e.g. a cluster tapped at zoom 12 animates to
		// zoom 14.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), map.getCameraPosition().zoom + 2));
		// Returning true marks the tap as handled, so the cluster manager adds no default handling
		// of its own.
		return true;
	}
}
