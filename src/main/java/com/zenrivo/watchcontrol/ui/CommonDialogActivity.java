/*
 * Shows the common_dialog layout with a title, content text, and confirm and cancel buttons, and
 * registers itself with the application object while it exists. The setters only change the text,
 * listeners or visibility of the views looked up in onCreate, so they work only after onCreate has
 * run. Cancel finishes the activity unless setOnClickNegativeListener replaces its listener.
 * Confirm has no listener until setOnClickPositiveListener sets one.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;

public class CommonDialogActivity extends Activity {
	private TextView mDialogContent;
	private TextView mDialogTitle;
	private TextView mPositiveButton;
	private TextView mNegativeButton;
	private ImageView mFenGeXian;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_dialog);
		mDialogContent = (TextView) findViewById(R.id.dialog_content);
		mDialogTitle = (TextView) findViewById(R.id.dialog_title);
		mPositiveButton = (TextView) findViewById(R.id.confirm_button);
		mNegativeButton = (TextView) findViewById(R.id.cancel_button);
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mFenGeXian = (ImageView) findViewById(R.id.fengexian);
		// Paired with removeActivity in onDestroy, so the application object holds this activity
		// only between creation and destruction.
		WatchControlApplication.getInstance().addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		WatchControlApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	public void setContentText(String str) {
		mDialogContent.setText(str);
	}
	
	public void setContentText(int res) {
		mDialogContent.setText(res);
	}
	
	public void setNegativeButton(String str) {
		mNegativeButton.setText(str);
	}
	
	public void setNegativeButton(int res) {
		mNegativeButton.setText(res);
	}
	
	public void setPositiveButton(String str) {
		mPositiveButton.setText(str);
	}
	
	public void setPositiveButton(int res) {
		mPositiveButton.setText(res);
	}
	
	public void setContentTitle(String str) {
		mDialogTitle.setText(str);
	}
	
	public void setContentTitle(int res) {
		mDialogTitle.setText(res);
	}
	
	/**
	 * One-button mode hides cancel together with the fengexian image; false shows both again.
	 */
	public void setDialogOneButton(boolean isOne) {
		if (isOne) {
			mNegativeButton.setVisibility(View.GONE);
			mFenGeXian.setVisibility(View.GONE);
		} else {
			mNegativeButton.setVisibility(View.VISIBLE);
			mFenGeXian.setVisibility(View.VISIBLE);
		}	
	}
	
	public void setOnClickPositiveListener(View.OnClickListener listener) {
		mPositiveButton.setOnClickListener(listener);
	}
	
	public void setOnClickNegativeListener(View.OnClickListener listener) {
		mNegativeButton.setOnClickListener(listener);
	}

}
