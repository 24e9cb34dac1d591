/*
 * Shows a dialog for choosing a time of day with two-digit hour (0–23) and minute (0–59) pickers.
 * The getters read the pickers' current values at call time, so callers usually read them from the
 * confirm listener set through setOnPositiveButtonClick. getContentText folds both into minutes
 * since midnight, and setCurrentTime seeds the pickers.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class CustomTimePickerDialog extends Dialog {

	private NumberPicker mMinterPicker;
	private NumberPicker mHourPicker;
	private TextView mButton;
	private int mHour, mMinute,mTime;
	private TextView mTitle;

	public CustomTimePickerDialog(Context context) {
		super(context, R.style.TimeStyle);
		super.setContentView(R.layout.timepicker_dialog);
		this.mTitle = (TextView) findViewById(R.id.timerdialog_title);
		mMinterPicker = (NumberPicker) findViewById(R.id.np_minter);
		mMinterPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {
						mMinute = picker.getValue();
					}

				});
		mHourPicker = (NumberPicker) findViewById(R.id.np_hour);
		mHourPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {

					}

				});
		this.mButton = (TextView) findViewById(R.id.timer_confirm_button);
		// Fixes the minute range to 0–59. The two-digit formatter then shows, for example, 5 as
		// 05.
		this.mMinterPicker.setMaxValue(59);
		this.mMinterPicker.setMinValue(0);
		this.mMinterPicker.setFocusable(true);
		this.mMinterPicker.setFocusableInTouchMode(true);
		this.mMinterPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		// Fixes the hour range to 0–23. Together with the minute range this keeps getContentText
		// within 0–1439.
		this.mHourPicker.setMinValue(0);
		this.mHourPicker.setMaxValue(23);
		this.mHourPicker.setFocusable(true);
		this.mHourPicker.setFocusableInTouchMode(true);
		this.mHourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
	}

	public void setTitle(CharSequence title) {
		this.mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		this.mTitle.setText(titleId);
	}
	
	
	public int getContentHourText() {
		mHour = mHourPicker.getValue();
		return mHour;
	}
	
	public int getContentMinuteText() {
		mMinute = mMinterPicker.getValue();
		return mMinute;
	}

	/**
	 * Returns minutes since midnight. For example, 07:30 gives 7 * 60 + 30 = 450, and 23:59 gives
	 * 1439.
	 */
	public int getContentText() {
		mHour = mHourPicker.getValue();
		mMinute = mMinterPicker.getValue();
		mTime = mHour * 60 + mMinute;
		return mTime;
	}

	/**
	 * Taking focus off the pickers ends any text entry in progress, so a typed value can be
	 * applied before the getters read getValue.
	 */
	public void clearFocus() {
		mMinterPicker.clearFocus();
		mHourPicker.clearFocus();
	}
	
	public void setOnPositiveButtonClick(
			android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Does no range check of its own. hour should be within 0–23 and minute within 0–59 to match
	 * the bounds set in the constructor.
	 */
	public void setCurrentTime(int hour ,int minute){
		mHourPicker.setValue(hour);
		mMinterPicker.setValue(minute);
	}
}
