/*
 * Stand-in for the AMap search SDK's LatLonPoint, written from the app's callers:
 * a point given by latitude and longitude in degrees.
 */
package com.amap.api.services.core;

public class LatLonPoint {

	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
