/*
 * Stand-in for the AMap search SDK's GeocodeSearch, written from the app's callers. There is
 * no geocoding server behind it: a reverse geocoding answers, on the main thread as a server's
 * answer would arrive, an address made from the point it was asked about, e.g.
 * "22.54310°N 114.05790°E".
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	/** The map's own kind of coordinates, the only kind the app uses. */
	public static final String AMAP = "amap";

	private static final int CODE_SUCCESS = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		LatLonPoint point = query.mPoint;
		String text = String.format(Locale.US, "%.5f°%s %.5f°%s",
				Math.abs(point.getLatitude()), point.getLatitude() >= 0 ? "N" : "S",
				Math.abs(point.getLongitude()), point.getLongitude() >= 0 ? "E" : "W");
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(text));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onRegeocodeSearched(result, CODE_SUCCESS);
				}
			}
		});
	}
}
