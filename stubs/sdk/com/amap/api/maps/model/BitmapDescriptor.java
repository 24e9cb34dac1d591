/*
 * Stand-in for the AMap maps SDK's BitmapDescriptor, written from the app's callers:
 * the image of a marker, kept as the app's drawable resource id.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	private int mResId;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	/** The drawable resource, or 0 once recycled. */
	public int getResourceId() {
		return mResId;
	}

	public void recycle() {
		mResId = 0;
	}
}
