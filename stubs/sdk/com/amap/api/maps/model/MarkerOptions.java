/*
 * Stand-in for the AMap maps SDK's MarkerOptions, written from the app's callers:
 * what a marker shows and where, given to AMap.addMarker.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;
	// The point of the icon that sits on the position: bottom centre unless set.
	private float mAnchorU = 0.5f;
	private float mAnchorV = 1.0f;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}
}
