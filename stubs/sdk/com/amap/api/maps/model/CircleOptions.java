/*
 * Stand-in for the AMap maps SDK's CircleOptions, written from the app's callers:
 * a circle of a radius in metres around a centre, given to AMap.addCircle.
 */
package com.amap.api.maps.model;

public final class CircleOptions {

	private LatLng mCenter;
	private double mRadius;
	private int mFillColor;
	private int mStrokeColor;
	private float mStrokeWidth;
	private float mZIndex;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public CircleOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public float getZIndex() {
		return mZIndex;
	}
}
