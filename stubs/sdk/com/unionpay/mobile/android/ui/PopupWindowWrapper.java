/*
 * Stand-in for the UnionPay plugin's PopupWindowWrapper, written from its callers (TipPopup):
 * a popup window of the given height whose content a ContentFactory builds at the first show.
 */
package com.unionpay.mobile.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupWindowWrapper {

	public interface ContentFactory {
		View createContentView();
	}

	private final int mHeight;
	private final ContentFactory mFactory;
	private PopupWindow mPopupWindow;

	public PopupWindowWrapper(int height, ContentFactory factory) {
		mHeight = height;
		mFactory = factory;
	}

	/** The window, or null before the first show. */
	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	/** Shows the popup below the anchor. */
	public void show(View anchor) {
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mFactory.createContentView(),
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
		}
		mPopupWindow.showAsDropDown(anchor);
	}
}
