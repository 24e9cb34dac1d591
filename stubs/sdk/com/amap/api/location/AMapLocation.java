/*
 * Stand-in for the AMap location SDK's AMapLocation, written from the app's callers:
 * an Android Location with the error of the fix.
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private final AMapLocException mException;

	/** A fix that Android's LocationManager gave. */
	public AMapLocation(Location location) {
		super(location);
		mException = new AMapLocException(0, null);
	}

	/** No fix: the provider could not be asked. */
	public AMapLocation(String provider, AMapLocException exception) {
		super(provider);
		mException = exception;
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
