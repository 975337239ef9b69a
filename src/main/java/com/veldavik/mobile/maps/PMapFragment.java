package com.veldavik.mobile.maps;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The find-parking screen's map fragment: it keeps the map once Play Services has made it.
 */
public class PMapFragment extends SupportMapFragment implements OnMapReadyCallback {

	private GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
	}

	/**
	 * The map, null until it is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
