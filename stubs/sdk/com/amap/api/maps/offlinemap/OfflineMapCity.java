/*
 * Stand-in for the AMap maps SDK's OfflineMapCity, written from the app's callers:
 * one city's offline map, with its download state and progress (percent).
 */
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {

	String mAdcode;
	private String mCity;
	private long mSize;
	private int mState;
	private int mCompleteCode;
	private String mUrl;

	public OfflineMapCity() {
	}

	public String getAdcode() {
		return mAdcode;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getcompleteCode() {
		return mCompleteCode;
	}

	public void setCompleteCode(int completeCode) {
		mCompleteCode = completeCode;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
