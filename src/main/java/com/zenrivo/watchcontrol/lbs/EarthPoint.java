/*
 * Stores a longitude and latitude pair that cannot change after construction, and tests whether
 * two points coincide within a small fixed tolerance on each coordinate.
 */
package com.zenrivo.watchcontrol.lbs;

public class EarthPoint {
	private double mLongitude;
	private double mLatitude;

	public static final int R = 6372797;

	/**
	 * Tolerance per coordinate: longitudes 10.00000005 and 10.0 differ by 5e-8, so they count as
	 * the same.
	 */
	private static final double SAME_POINT = 0.0000001;

	public EarthPoint(double longitude, double latitude) {
		this.mLongitude = longitude;
		this.mLatitude = latitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * A null point gives false, and both coordinate differences must be strictly below SAME_POINT
	 * to give true.
	 */
	public boolean sameTo(EarthPoint point) {
		if (point == null)
			return false;

		if (Math.abs(mLongitude - point.mLongitude) < SAME_POINT
				&& Math.abs(mLatitude - point.mLatitude) < SAME_POINT) {
			return true;
		} else {
			return false;
		}
	}

}
