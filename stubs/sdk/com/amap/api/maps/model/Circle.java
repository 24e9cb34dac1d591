/*
 * Stand-in for the AMap maps SDK's Circle, written from the app's callers:
 * a circle on the map, made by AMap.addCircle; the map view redraws it when it changes.
 */
package com.amap.api.maps.model;

import android.view.View;

public final class Circle {

	private final CircleOptions mOptions;
	private final View mMapView;
	private double mRadius;

	public Circle(CircleOptions options, View mapView) {
		mOptions = options;
		mMapView = mapView;
		mRadius = options.getRadius();
	}

	public void setRadius(double radius) {
		mRadius = radius;
		mMapView.postInvalidate();
	}

	public LatLng getCenter() {
		return mOptions.getCenter();
	}

	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mOptions.getFillColor();
	}

	public int getStrokeColor() {
		return mOptions.getStrokeColor();
	}

	public float getStrokeWidth() {
		return mOptions.getStrokeWidth();
	}

	public float getZIndex() {
		return mOptions.getZIndex();
	}
}
