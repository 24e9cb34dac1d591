/*
 * Stand-in for the AMap location SDK's LocationManagerProxy, written from the app's callers.
 * It hands the request on to Android's LocationManager ("lbs", the cell and Wi-Fi position,
 * is Android's network provider) and gives each fix to the listener as an AMapLocation.
 * There is no location server behind it.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	private static final String TAG = "LocationManagerProxy";
	private static final String LBS_PROVIDER = "lbs";
	/** Error code of a fix that could not be requested (no such provider, no permission). */
	private static final int ERROR_REQUEST_FAILED = 1;

	private final LocationManager mLocationManager;
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Asks for fixes from the provider, at most one each minTime ms and minDistance m (a
	 * negative value means no limit). The listener is called on the main thread.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		final String androidProvider = LBS_PROVIDER.equals(provider)
				? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}
		};
		try {
			mLocationManager.requestLocationUpdates(androidProvider, Math.max(0, minTime),
					Math.max(0, minDistance), forward, Looper.getMainLooper());
			synchronized (mListeners) {
				mListeners.add(forward);
			}
		} catch (IllegalArgumentException | SecurityException e) {
			// No such provider, or no location permission: the listener gets a fix with the error.
			Log.w(TAG, "cannot request " + androidProvider + ": " + e);
			final AMapLocException error = new AMapLocException(ERROR_REQUEST_FAILED, e.getMessage());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onLocationChanged(new AMapLocation(androidProvider, error));
				}
			});
		}
	}

	/** Stops every request of this proxy. */
	public void destroy() {
		synchronized (mListeners) {
			for (LocationListener listener : mListeners) {
				mLocationManager.removeUpdates(listener);
			}
			mListeners.clear();
		}
	}
}
