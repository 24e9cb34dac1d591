/*
 * Stand-in for the AMap search SDK's RegeocodeQuery, written from the app's callers:
 * a reverse geocoding question. The stand-in's answer depends on the point alone, so the search
 * radius (metres) and the kind of coordinates are not kept.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint mPoint;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
	}
}
