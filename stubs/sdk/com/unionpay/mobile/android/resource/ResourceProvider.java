/*
 * Stand-in for the UnionPay plugin's ResourceProvider, written from its callers
 * (TipViewFactory): the plugin's own images by id. The stand-in ships no images, so it finds
 * none and its callers use their fallback.
 */
package com.unionpay.mobile.android.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceProvider {

	private static final ResourceProvider INSTANCE = new ResourceProvider();

	private ResourceProvider() {
	}

	public static ResourceProvider getInstance(Context context) {
		return INSTANCE;
	}

	/** The plugin's image of this id: none in the stand-in. */
	public Drawable getDrawable(int id) {
		return null;
	}
}
