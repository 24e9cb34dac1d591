/*
 * Stand-in for the AMap maps SDK's UiSettings, written from the app's callers:
 * where the map view draws its label.
 */
package com.amap.api.maps;

public class UiSettings {

	private final MapView mView;
	int mLogoPosition;

	UiSettings(MapView view) {
		mView = view;
	}

	public void setLogoPosition(int position) {
		mLogoPosition = position;
		mView.invalidate();
	}
}
