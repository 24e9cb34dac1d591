/*
 * Stand-in for the AMap search SDK's GeocodeAddress, written from the app's callers:
 * a place found by its name, with its point.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {

	private final String mFormatAddress;
	private final LatLonPoint mPoint;

	GeocodeAddress(String formatAddress, LatLonPoint point) {
		mFormatAddress = formatAddress;
		mPoint = point;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}
}
