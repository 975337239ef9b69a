/*
 * Cluster item that pairs a ParkerSession with its map position so the clustering library can
 * place and group zones.
 */
package com.veldavik.mobile;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import com.veldavik.mobile.util.ParkerSession;

/**
 * A zone on the find-parking map.
 */
public class ZoneMarker implements ClusterItem {

	/**
	 * Not read by getPosition; it stays package-visible for other code in the package.
	 */
	final ParkerSession zone;
	private final LatLng position;

	ZoneMarker(ParkerSession zone, LatLng position) {
		this.zone = zone;
		this.position = position;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}
}
