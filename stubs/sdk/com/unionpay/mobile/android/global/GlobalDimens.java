/*
 * Stand-in for the UnionPay plugin's GlobalDimens, written from its callers (TipViewFactory):
 * the plugin's layout sizes in pixels.
 */
package com.unionpay.mobile.android.global;

public class GlobalDimens {

	/** Space between a popup's content and its left edge. */
	public static int contentMargin = 10;
}
