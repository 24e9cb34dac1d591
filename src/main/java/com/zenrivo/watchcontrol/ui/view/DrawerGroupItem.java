/*
 * Holds a drawer group's title and icon together with its ordered child rows. The child list is
 * created in the constructor. addChild ignores null and any child already contained, by equals.
 * getChild returns null for an index at or past the end instead of throwing, but a negative index
 * still reaches List.get and throws.
 */
package com.zenrivo.watchcontrol.ui.view;

import java.util.ArrayList;
import java.util.List;

public class DrawerGroupItem {
	private  List<DrawerChildItem> mList;
	private String mTitle;
	private int mResourceId;
	
	public DrawerGroupItem(String title, int resourceId) {
		this.mResourceId = resourceId;
		this.mTitle = title;
		this.mList = new ArrayList<DrawerChildItem>();
	}
	
	public void addChild(DrawerChildItem item) {
		if (mList == null) {
			mList = new ArrayList<DrawerChildItem>();
		}
		if (item != null && !mList.contains(item)) {
			mList.add(item);
		}
	}
	
	/**
	 * Unlike getChildCount, this does not check for a null list. It relies on the constructor
	 * always creating one.
	 */
	public boolean haveChild() {
		return mList.size() != 0;
	}
	
	public DrawerChildItem getChild(int position) {
		if (mList != null && position < mList.size()) {
			return mList.get(position);
		}
		return null;
	}
	
	public int getChildCount() {
		return mList == null ? 0 : mList.size();
	}
	
	public int getIcon() {
		return mResourceId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
}
