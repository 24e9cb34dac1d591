/*
 * Stand-in for the AMap search SDK's GeocodeQuery, written from the app's callers: a place name
 * to look up. The stand-in searches its whole city list, so the city to search in is not kept.
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	final String mLocationName;

	public GeocodeQuery(String locationName, String city) {
		mLocationName = locationName;
	}
}
