/*
 * Year, month and day pickers together make one date: changing the year or month recomputes how
 * many days that month has and caps the day picker to it. init() and getContextText() convert
 * between Calendar's zero-based month and the one-based month shown, and the confirm button's
 * listener is set by the caller.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

import java.util.Calendar;

/**
 * Dialog for picking a date with year, month and day pickers; the day range follows the chosen
 * month. The result is read as "yyyy-MM-dd".
 */
public class CustomDatePickerDialog extends Dialog {

	private static final int MIN_YEAR = 1900;

	private NumberPicker mYearPicker;
	private NumberPicker mMonthPicker;
	private NumberPicker mDayPicker;
	private TextView mButton;
	private TextView mTitle;

	public CustomDatePickerDialog(Context context) {
		super(context, R.style.TimeStyle);
		super.setContentView(R.layout.datepicker_dialog);
		this.mTitle = (TextView) findViewById(R.id.datedialog_title);
		mYearPicker = (NumberPicker) findViewById(R.id.np_year);
		mMonthPicker = (NumberPicker) findViewById(R.id.np_month);
		mDayPicker = (NumberPicker) findViewById(R.id.np_day);
		this.mButton = (TextView) findViewById(R.id.timer_confirm_button);
		NumberPicker.OnValueChangeListener dayRangeListener = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}

		};
		// Years run from 1900 up to the year at construction time, so a later year passed to
		// init() falls outside the picker's range.
		this.mYearPicker.setMinValue(MIN_YEAR);
		this.mYearPicker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
		this.mYearPicker.setOnValueChangedListener(dayRangeListener);
		this.mMonthPicker.setMinValue(1);
		this.mMonthPicker.setMaxValue(12);
		this.mMonthPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		this.mMonthPicker.setOnValueChangedListener(dayRangeListener);
		// Starts at 31 until updateDayRange() narrows it; the day picker has no listener, since
		// picking a day never changes the range.
		this.mDayPicker.setMinValue(1);
		this.mDayPicker.setMaxValue(31);
		this.mDayPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
	}

	@Override
	public void setTitle(int titleId) {
		this.mTitle.setText(titleId);
	}

	/**
	 * month is counted from 0, as in Calendar: init(2012, 9, 10) shows 2012-10-10.
	 */
	public void init(int year, int month, int day) {
		mYearPicker.setValue(year);
		mMonthPicker.setValue(month + 1);
		// The range must be fixed before the day is set, because the picker keeps its value within
		// its current range: after a 28-day month, init(2012, 1, 29) would otherwise not land on
		// day 29.
		updateDayRange();
		mDayPicker.setValue(day);
	}

	/**
	 * The picked date as "yyyy-MM-dd", for example "2012-10-10".
	 */
	public String getContextText() {
		return String.format("%04d-%02d-%02d", mYearPicker.getValue(), mMonthPicker.getValue(),
				mDayPicker.getValue());
	}

	public void clearFocus() {
		mYearPicker.clearFocus();
		mMonthPicker.clearFocus();
		mDayPicker.clearFocus();
	}

	public void setOnPositiveButtonClick(android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mButton.setOnClickListener(listener);
		}
	}

	/**
	 * Sets the number of days in the chosen month, e.g. 29 for February 2012 and 28 for February
	 * 2013; lowering the maximum below the current day moves the day down to the new maximum.
	 */
	private void updateDayRange() {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time's fields, so only the year, month and day 1 set below
		// count.
		calendar.clear();
		// The picker shows months 1 to 12, while Calendar counts them from 0.
		calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
		mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
