/*
 * Stand-in for the AMap maps SDK's CameraPosition, written from the app's callers:
 * where the map looks (target) and how near (zoom level).
 */
package com.amap.api.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
