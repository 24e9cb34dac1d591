/*
 * Holds the title string and icon resource id for one child row of a drawer. Neither value can
 * change after construction.
 */
package com.zenrivo.watchcontrol.ui.view;

public class DrawerChildItem {
	private String mTitle;
	private int mResourceId;
	
	public DrawerChildItem(String title, int resourceId) {
		this.mResourceId = resourceId;
		this.mTitle = title;
	}
	
	public int getIcon(){
		return mResourceId;
	}
	
	public String getString(){
		return mTitle;
	}
}
