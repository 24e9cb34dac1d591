/*
 * Stand-in for the AMap maps SDK's OfflineMapProvince, written from the app's callers:
 * a province and its cities' offline maps; its size, progress and state are its cities'.
 */
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince {

	private final String mProvinceName;
	private final String mProvinceCode;
	private final String mUrl;
	private final ArrayList<OfflineMapCity> mCities = new ArrayList<OfflineMapCity>();

	OfflineMapProvince(String name, String code, String url) {
		mProvinceName = name;
		mProvinceCode = code;
		mUrl = url;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public String getProvinceCode() {
		return mProvinceCode;
	}

	public String getUrl() {
		return mUrl;
	}

	public ArrayList<OfflineMapCity> getCityList() {
		return mCities;
	}

	public long getSize() {
		long size = 0;
		for (OfflineMapCity city : mCities) {
			size += city.getSize();
		}
		return size;
	}

	/** The mean progress of the cities. */
	public int getcompleteCode() {
		if (mCities.isEmpty()) {
			return 0;
		}
		int sum = 0;
		for (OfflineMapCity city : mCities) {
			sum += city.getcompleteCode();
		}
		return sum / mCities.size();
	}

	/**
	 * Loading while a city loads, else waiting or paused while a city is, else done when every
	 * city is, else not downloaded.
	 */
	public int getState() {
		boolean waiting = false;
		boolean paused = false;
		boolean done = !mCities.isEmpty();
		for (OfflineMapCity city : mCities) {
			int state = city.getState();
			if (state == OfflineMapManager.LOADING && city.getcompleteCode() > 0) {
				return OfflineMapManager.LOADING;
			}
			waiting |= state == OfflineMapManager.WAITING;
			paused |= state == OfflineMapManager.PAUSE;
			done &= state == OfflineMapManager.SUCCESS;
		}
		if (waiting) {
			return OfflineMapManager.WAITING;
		} else if (paused) {
			return OfflineMapManager.PAUSE;
		}
		return done ? OfflineMapManager.SUCCESS : OfflineMapManager.NOT_DOWNLOADED;
	}
}
