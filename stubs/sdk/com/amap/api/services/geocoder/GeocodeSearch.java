/*
 * Stand-in for the AMap search SDK's GeocodeSearch, written from the app's callers. There is no
 * geocoding server behind it; answers come on the main thread, as a server's answer would.
 * - Reverse geocoding answers an address made from the point it was asked about, e.g.
 *   "22.54310°N 114.05790°E".
 * - Geocoding a name answers the cities of the stand-in city list (the offline map data file,
 *   system property standin.offlinemap.cities, default stubs/offlinemap-cities.txt; lines
 *   "province,city,adcode,size,latitude,longitude") whose city or province name holds the
 *   name, or whose city name the name holds.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	/** The map's own kind of coordinates, the only kind the app uses. */
	public static final String AMAP = "amap";

	private static final String TAG = "GeocodeSearch";
	private static final String CITIES_PROPERTY = "standin.offlinemap.cities";
	private static final String CITIES_DEFAULT = "stubs/offlinemap-cities.txt";
	private static final int CODE_SUCCESS = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LatLonPoint point = query.mPoint;
				String text = String.format(Locale.US, "%.5f°%s %.5f°%s",
						Math.abs(point.getLatitude()), point.getLatitude() >= 0 ? "N" : "S",
						Math.abs(point.getLongitude()), point.getLongitude() >= 0 ? "E" : "W");
				if (mListener != null) {
					mListener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(text)),
							CODE_SUCCESS);
				}
			}
		});
	}

	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				GeocodeResult result = new GeocodeResult(findCities(query.mLocationName));
				if (mListener != null) {
					mListener.onGeocodeSearched(result, CODE_SUCCESS);
				}
			}
		});
	}

	/** The matching cities, or null when the city list can't be read. */
	private static List<GeocodeAddress> findCities(String locationName) {
		String name = locationName.trim().toLowerCase(Locale.ROOT);
		File file = new File(System.getProperty(CITIES_PROPERTY, CITIES_DEFAULT));
		List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(",");
				if (line.trim().startsWith("#") || fields.length < 6) {
					continue;
				}
				String province = fields[0].trim();
				String city = fields[1].trim();
				String cityKey = city.toLowerCase(Locale.ROOT);
				if (cityKey.contains(name) || name.contains(cityKey)
						|| province.toLowerCase(Locale.ROOT).contains(name)) {
					String address = city.equals(province) ? city : city + ", " + province;
					found.add(new GeocodeAddress(address, new LatLonPoint(
							Double.parseDouble(fields[4].trim()), Double.parseDouble(fields[5].trim()))));
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot read the city list " + file.getAbsolutePath(), e);
			return null;
		}
		return found;
	}
}
