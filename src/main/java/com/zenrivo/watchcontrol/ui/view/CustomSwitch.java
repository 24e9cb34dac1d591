package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the settings screens and time lists, declared in their layouts.
 */
public class CustomSwitch extends Switch {

	/**
	 * Layout inflation uses this constructor; none takes a Context alone.
	 */
	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
