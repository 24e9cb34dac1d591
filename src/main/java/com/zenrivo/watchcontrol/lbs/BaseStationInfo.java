/*
 * Holds one cell's state, a point on the earth and a distance together in public fields set by the
 * constructor.
 */
package com.zenrivo.watchcontrol.lbs;

public class BaseStationInfo {
	public CellStateInfo mCellState;
	public EarthPoint mEarthPoint;
	public double mDistance;

	public BaseStationInfo(CellStateInfo cell, EarthPoint point, double distance) {
		mCellState = cell;
		mEarthPoint = point;
		mDistance = distance;
	}
}
