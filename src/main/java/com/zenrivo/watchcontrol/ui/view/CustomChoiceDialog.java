/*
 * Shows a dialog with a list of labelled check boxes in multi-choice or single-choice mode, and
 * keeps a caller-supplied boolean array in step with the ticks. setCheck turns the parallel label
 * and flag arrays into CustomChoiceItem rows for CustomChoiceDialogAdapter, and installs a click
 * listener. The listener updates three things together: the visible CheckBox, the row's item
 * (which getView redraws from), and the shared array that getCheck hands back. setIsMulChoice
 * should run before setCheck, because the adapter is given the mode when setCheck builds it.
 * setIsCenterButton picks which of two button layouts is visible, and each layout's confirm button
 * gets its listener from its own setter.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class CustomChoiceDialog extends Dialog {
	
	/**
	 * Holds the caller's own array after setCheck, with no copy. Clicks write into it, so the
	 * caller's array and getCheck's result are the same object.
	 */
	private boolean[] mCheck = {};
	private String[] mContent = {};
	private boolean mMultiChoice = true;
	private boolean mIsCenterButton;
	private Context mContext;
	private List<CustomChoiceItem> mContentList = new ArrayList<CustomChoiceItem>();
	private TextView mTitle, mPositiveButton, mCenterPositiveButton, mCancelButton;
	private CheckBox mCheckBox;
	private LinearLayout mCenterButtonL;
	private LinearLayout mDoubleButtonL;
	private ListView mList;
	private CustomChoiceItem item;

	public CustomChoiceDialog(Context context) {
		super(context, R.style.TimeStyle);
		super.setContentView(R.layout.custom_choice_dialog);
		mCenterButtonL = (LinearLayout) findViewById(R.id.center_button);
		mDoubleButtonL = (LinearLayout) findViewById(R.id.double_button);
		this.mContext = context;
		this.mCenterPositiveButton = (TextView) findViewById(R.id.week_confirm_button);
		this.mCancelButton = (TextView) findViewById(R.id.cancel_button);
		this.mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomChoiceDialog.this.dismiss();
				
			}
		});
		this.mPositiveButton = (TextView) findViewById(R.id.confirm_button);
		this.mTitle = (TextView) findViewById(R.id.timerdialog_title);
		this.mList = (ListView) findViewById(R.id.mylist);
	}

	public void setCheck(boolean[] check, String[] content) {
		mCheck = check; 
		mContent = content;
		mContentList.clear();
		mList.removeAllViewsInLayout();
		// Each pass builds a new adapter over the list built so far. The adapter from the last
		// pass, which covers every row, stays attached.
		for(int i = 0; i < mContent.length; i++) {
			 item = new CustomChoiceItem();
			item.setContent(mContent[i]);
			item.setIscheck(mCheck[i]);
			mContentList.add(item);			
			
			CustomChoiceDialogAdapter mAdapter = new CustomChoiceDialogAdapter(mContext,
					mContentList, mMultiChoice);
			mAdapter.notifyDataSetChanged();
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
					// Clicking a ticked row clears it in multi-choice mode. In single-choice mode
					// !mMultiChoice is true, so the row stays ticked and the array entry stays
					// true.
					if (mCheckBox.isChecked()) {
						mCheckBox.setChecked(!mMultiChoice);
						mCheck[position] = !mMultiChoice ? true : false;
					} else {
						mCheckBox.setChecked(true);
						mCheck[position] = true;
						if (!mMultiChoice) {
							// In single-choice mode, ticking one row clears every other row in the
							// array and in its item.
							for (int i = 0; i < mContent.length; i++) {
								if (i != position) {
									CustomChoiceItem item = (CustomChoiceItem)mList.getItemAtPosition(i);
										// ListView children exist only for rows on screen, so the
										// adapter position is turned into a child index. For
										// example, with first visible position 3, row 5 is child
										// 2. Off-screen rows get only their item cleared, and
										// getView redraws them from it later.
										int slot = i - mList.getFirstVisiblePosition();
										if(slot >= 0 && slot < mList.getChildCount()){
									LinearLayout view1 = (LinearLayout)mList.getChildAt(slot);
									// Assumes the row root is a LinearLayout whose second child is
									// the CheckBox.
									CheckBox checkBox1 = (CheckBox)view1.getChildAt(1);
									checkBox1.setChecked(false);
									}
									item.setIscheck(false);
									mCheck[i] = false;
								}
							}
						}
						mCheckBox.setChecked(true);
					}
					((CustomChoiceItem)mList.getItemAtPosition(position)).setIscheck(mCheck[position]);
				}
			});
		}
	
	}
	
	public void setTitle(String title) {
		this.mTitle.setText(title);
	}

	/**
	 * Also sets the ListView choice mode. The click listener reads mMultiChoice when each click
	 * happens.
	 */
	public void setIsMulChoice(boolean isMulChoice) {
		mMultiChoice = isMulChoice;
		if (mMultiChoice) {
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	
	/**
	 * true shows the single centred button layout, false shows the two-button layout. Exactly one
	 * of them is visible afterwards.
	 */
	public void setIsCenterButton(boolean isCenterButton) {
		mIsCenterButton = isCenterButton;
		if(mIsCenterButton){
			mCenterButtonL.setVisibility(View.VISIBLE);
			mDoubleButtonL.setVisibility(View.GONE);
		}else{
			mDoubleButtonL.setVisibility(View.VISIBLE);
			mCenterButtonL.setVisibility(View.GONE);
		}
	}
	public boolean[] getCheck(){
		return mCheck;
	}
	
	/**
	 * Attaches to the centred layout's confirm button. A null listener leaves any earlier listener
	 * in place.
	 */
	public void setOnPositiveButtonClick(
			android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mCenterPositiveButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Attaches to the two-button layout's confirm button. A null listener is ignored.
	 */
	public void setOnConfirmButton(
			android.view.View.OnClickListener listener) {
		if (null != listener) {
			this.mPositiveButton.setOnClickListener(listener);
		}
	}
	 
}
