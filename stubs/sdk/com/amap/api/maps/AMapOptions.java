/*
 * Stand-in for the AMap maps SDK's AMapOptions, written from the app's callers:
 * how a MapView made in code starts.
 */
package com.amap.api.maps;

public class AMapOptions {

	public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;

	boolean mScaleControls;

	/** The stand-in map draws no zoom controls; its callers turn them off. */
	public AMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public AMapOptions scaleControlsEnabled(boolean enabled) {
		mScaleControls = enabled;
		return this;
	}
}
