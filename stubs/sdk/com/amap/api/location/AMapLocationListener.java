/*
 * Stand-in for the AMap location SDK's AMapLocationListener, written from the app's callers:
 * an Android LocationListener that is also given each fix as an AMapLocation.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
