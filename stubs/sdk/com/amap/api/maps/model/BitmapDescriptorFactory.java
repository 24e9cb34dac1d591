/*
 * Stand-in for the AMap maps SDK's BitmapDescriptorFactory, written from the app's callers.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
