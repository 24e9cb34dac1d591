/*
 * Converts density-independent lengths to pixels using a density of densityDpi/160, which is
 * computed once in the constructor. Calling setDensityDpi afterwards does not change that density.
 */
package com.zenrivo.watchcontrol.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class MyDisplayMetrics {
	private float densityDpi = 0.0F;
	private DisplayMetrics displayMetrics  = new DisplayMetrics();
	private float density = 0.0F;

	
	public MyDisplayMetrics(Context context){
		
		displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		setDensityDpi(displayMetrics.densityDpi);
		density = getDensityDpi() / 160.0F;
	}
	
	public float getDensityDpi() {
		return densityDpi;
	}
	public void setDensityDpi(float densityDpi) {
		this.densityDpi = densityDpi;
	}
	
	
	/**
	 * Adding 0.5 before truncation rounds positive results to the nearest pixel. At 320 dpi
	 * (density 2.0), f = 10.3 gives 21.1, which becomes 21.
	 */
	public int getLength(float f){
		int result = (int) (density * f + 0.5F);
		return result;
	}
	
	

}
