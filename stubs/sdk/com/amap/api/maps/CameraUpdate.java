/*
 * Stand-in for the AMap maps SDK's CameraUpdate, written from the app's callers:
 * a camera move made by CameraUpdateFactory; a null target keeps the current one.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}
