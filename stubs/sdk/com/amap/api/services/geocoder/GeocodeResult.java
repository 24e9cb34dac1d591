/*
 * Stand-in for the AMap search SDK's GeocodeResult, written from the app's callers: the places
 * found for a GeocodeQuery, null when the search could not be made.
 */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {

	private final List<GeocodeAddress> mAddresses;

	GeocodeResult(List<GeocodeAddress> addresses) {
		mAddresses = addresses;
	}

	public List<GeocodeAddress> getGeocodeAddressList() {
		return mAddresses;
	}
}
