/*
 * Stand-in for the AMap search SDK's RegeocodeAddress, written from the app's callers: the
 * address found for a point. The stand-in has no gazetteer, so the formatted address is the
 * point itself and the province, city, district and township are unknown (null).
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mFormatAddress;

	RegeocodeAddress(String formatAddress) {
		mFormatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getTownship() {
		return null;
	}
}
