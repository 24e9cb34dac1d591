/*
 * Stand-in for the AMap maps SDK's AMapException, written from the app's callers:
 * the checked exception of the offline map downloads.
 */
package com.amap.api.maps;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMapException(String message) {
		super(message);
	}
}
