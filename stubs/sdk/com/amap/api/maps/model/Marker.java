/*
 * Stand-in for the AMap maps SDK's Marker, written from the app's callers:
 * a marker on the map, made by AMap.addMarker.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {

	private final AMap mMap;
	private final LatLng mPosition;
	private String mTitle;

	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** Shows the window the map's InfoWindowAdapter builds for this marker. */
	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}
}
