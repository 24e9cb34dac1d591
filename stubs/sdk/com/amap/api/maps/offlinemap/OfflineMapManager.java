/*
 * Stand-in for the AMap maps SDK's OfflineMapManager, written from the app's callers. There is
 * no map server behind it: the provinces and cities come from a small data file (system
 * property standin.offlinemap.cities, default stubs/offlinemap-cities.txt under the working
 * directory; lines "province,city,adcode,size in bytes,..."), a download moves a city's progress up
 * in steps to 100 on the main thread and reports each step to the listener, and the state of
 * each city is kept in the app's shared preferences as a downloaded map would stay on the device.
 */
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.maps.AMapException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OfflineMapManager {

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String name);
	}

	// The states of a map, as the listener reports them. A map not downloaded is in state 0
	// with progress 0; in state 0 with progress it is loading.
	static final int NOT_DOWNLOADED = 0;
	static final int LOADING = 0;
	static final int WAITING = 2;
	static final int PAUSE = 3;
	static final int SUCCESS = 4;

	private static final String TAG = "OfflineMapManager";
	private static final String CITIES_PROPERTY = "standin.offlinemap.cities";
	private static final String CITIES_DEFAULT = "stubs/offlinemap-cities.txt";
	private static final String PREFERENCES = "offlinemap_standin";
	private static final int STEP_PERCENT = 20;
	private static final long STEP_MS = 500;

	private final OfflineMapDownloadListener mListener;
	private final SharedPreferences mPreferences;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<OfflineMapProvince> mProvinces = new ArrayList<OfflineMapProvince>();
	/** The cities to download, the first one loading. */
	private final ArrayList<OfflineMapCity> mQueue = new ArrayList<OfflineMapCity>();
	private boolean mStepping;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			OfflineMapCity city = mQueue.get(0);
			int complete = Math.min(100, city.getcompleteCode() + STEP_PERCENT);
			if (complete < 100) {
				save(city, LOADING, complete);
			} else {
				save(city, SUCCESS, complete);
				mQueue.remove(0);
			}
			mStepping = !mQueue.isEmpty();
			if (mStepping) {
				mHandler.postDelayed(this, STEP_MS);
			}
			mListener.onDownload(city.getState(), complete, city.getCity());
		}
	};

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		mListener = listener;
		mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		readCities(new File(System.getProperty(CITIES_PROPERTY, CITIES_DEFAULT)));
	}

	private void readCities(File file) {
		Map<String, OfflineMapProvince> provinces = new LinkedHashMap<String, OfflineMapProvince>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(",");
				String adcode = fields[2].trim();
				// A province's code is its cities' code with the last four digits zero.
				String provinceCode = String.valueOf(Integer.parseInt(adcode) / 10000 * 10000);
				String provinceName = fields[0].trim();
				OfflineMapProvince province = provinces.get(provinceName);
				if (province == null) {
					province = new OfflineMapProvince(provinceName, provinceCode,
							file.toURI() + "#" + provinceCode);
					provinces.put(provinceName, province);
				}
				OfflineMapCity city = new OfflineMapCity();
				city.mAdcode = adcode;
				city.setCity(fields[1].trim());
				city.setSize(Long.parseLong(fields[3].trim()));
				city.setUrl(file.toURI() + "#" + adcode);
				city.setState(mPreferences.getInt(adcode + ".state", NOT_DOWNLOADED));
				city.setCompleteCode(mPreferences.getInt(adcode + ".complete", 0));
				province.getCityList().add(city);
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot read the offline map cities from " + file.getAbsolutePath(), e);
		}
		mProvinces.addAll(provinces.values());
	}

	public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
		return new ArrayList<OfflineMapProvince>(mProvinces);
	}

	public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
		ArrayList<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
		for (OfflineMapProvince province : mProvinces) {
			for (OfflineMapCity city : province.getCityList()) {
				if (city.getState() == SUCCESS) {
					list.add(city);
				}
			}
		}
		return list;
	}

	public ArrayList<OfflineMapCity> getDownloadingCityList() {
		ArrayList<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
		for (OfflineMapProvince province : mProvinces) {
			for (OfflineMapCity city : province.getCityList()) {
				if (isUnderway(city)) {
					list.add(city);
				}
			}
		}
		return list;
	}

	public boolean downloadByCityName(String name) throws AMapException {
		return download(findCity(name));
	}

	public boolean downloadByProvinceName(String name) throws AMapException {
		boolean started = false;
		for (OfflineMapCity city : findProvince(name).getCityList()) {
			started |= download(city);
		}
		return started;
	}

	/** The stand-in's maps never change, so an update loads the same map again. */
	public boolean updateOfflineCityByName(String name) throws AMapException {
		OfflineMapCity city = findCity(name);
		save(city, NOT_DOWNLOADED, 0);
		return download(city);
	}

	public boolean updateOfflineMapProvinceByName(String name) throws AMapException {
		boolean started = false;
		for (OfflineMapCity city : findProvince(name).getCityList()) {
			save(city, NOT_DOWNLOADED, 0);
			started |= download(city);
		}
		return started;
	}

	/** Stops every download; each keeps its progress. */
	public void pause() {
		mHandler.removeCallbacks(mStep);
		mStepping = false;
		for (OfflineMapCity city : mQueue) {
			save(city, PAUSE, city.getcompleteCode());
		}
		mQueue.clear();
	}

	/** Goes on with every download that was started and has not finished. */
	public void restart() {
		for (OfflineMapProvince province : mProvinces) {
			for (OfflineMapCity city : province.getCityList()) {
				if (isUnderway(city) && !mQueue.contains(city)) {
					enqueue(city);
				}
			}
		}
	}

	private boolean download(OfflineMapCity city) {
		if (city.getState() == SUCCESS) {
			return false;
		}
		if (!mQueue.contains(city)) {
			enqueue(city);
		}
		return true;
	}

	private void enqueue(OfflineMapCity city) {
		save(city, WAITING, city.getcompleteCode());
		mQueue.add(city);
		if (!mStepping) {
			mStepping = true;
			mHandler.postDelayed(mStep, STEP_MS);
		}
	}

	private static boolean isUnderway(OfflineMapCity city) {
		int state = city.getState();
		return state == WAITING || state == PAUSE
				|| (state == LOADING && city.getcompleteCode() > 0 && city.getcompleteCode() < 100);
	}

	private void save(OfflineMapCity city, int state, int complete) {
		city.setState(state);
		city.setCompleteCode(complete);
		mPreferences.edit().putInt(city.mAdcode + ".state", state)
				.putInt(city.mAdcode + ".complete", complete).apply();
	}

	private OfflineMapCity findCity(String name) throws AMapException {
		for (OfflineMapProvince province : mProvinces) {
			for (OfflineMapCity city : province.getCityList()) {
				if (city.getCity().equals(name)) {
					return city;
				}
			}
		}
		throw new AMapException("no offline map of the city " + name);
	}

	private OfflineMapProvince findProvince(String name) throws AMapException {
		for (OfflineMapProvince province : mProvinces) {
			if (province.getProvinceName().equals(name)) {
				return province;
			}
		}
		throw new AMapException("no offline map of the province " + name);
	}
}
