/*
 * Stand-in for the AMap location SDK's AMapLocException, written from the app's callers:
 * the error of a location fix, error code 0 when there is none.
 */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public AMapLocException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
