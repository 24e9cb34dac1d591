/*
 * Stand-in for the UnionPay plugin's CloseIconListener, written from its callers
 * (TipViewFactory): a tap on the close icon dismisses its TipPopup.
 */
package com.unionpay.mobile.android.ui;

import android.view.View;

public class CloseIconListener implements View.OnClickListener {

	private final TipPopup mTip;

	public CloseIconListener(TipPopup tip) {
		mTip = tip;
	}

	@Override
	public void onClick(View v) {
		mTip.dismiss2();
	}
}
