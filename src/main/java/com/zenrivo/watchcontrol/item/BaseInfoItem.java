package com.zenrivo.watchcontrol.item;

/**
 * One edited field of the child's base info: the field's index constant and its new value.
 */
public class BaseInfoItem {
	/**
	 * mKey stays 0 and mValue null until they are set.
	 */
	private int mKey;
	private String mValue;

	public int getmKey() {
		return mKey;
	}

	public void setmKey(int mKey) {
		this.mKey = mKey;
	}

	public String getmValue() {
		return mValue;
	}

	public void setmValue(String mValue) {
		this.mValue = mValue;
	}
}
