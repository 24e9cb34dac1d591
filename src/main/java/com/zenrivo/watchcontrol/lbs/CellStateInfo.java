/*
 * Plain holder of four integer cell fields, all public and zero until assigned.
 */
package com.zenrivo.watchcontrol.lbs;

public class CellStateInfo {
	public int cellid;
	public int lac;
	public int rssi;
	public int mnc;
}
