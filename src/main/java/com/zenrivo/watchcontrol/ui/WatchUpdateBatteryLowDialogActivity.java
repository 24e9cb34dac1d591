/*
 * Shows a one-button dialog about a watch firmware update, picked by the integer extra
 * "downloadtype": 9 for low battery, 10 for restart, 11 for a download error, each message
 * prefixed with the watch name from "downloadwatchname".
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivo.watchcontrol.R;

/**
 * Description: 更新固件电量太低对话框Activity
 */
public class WatchUpdateBatteryLowDialogActivity extends CommonDialogActivity {
	
	/**
	 * Message text built in onCreate from the watch name and a string resource.
	 */
	String context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentTitle(R.string.update_title);
		setDialogOneButton(true);
		// Both the single button and a touch outside the dialog close the activity.
		setFinishOnTouchOutside(true);
		setOnClickPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		int type = intent.getIntExtra("downloadtype", 0);
		// Any other type, including the default 0, leaves only the update title with no content
		// text; types 10 and 11 replace the title with the attention title.
		switch(type){
		case 9:
			String downloadwatchname = intent.getStringExtra("downloadwatchname");
			context = downloadwatchname + getResources().getString(R.string.watch_update_battery_low);
			if (null != context) {
				setContentText(context);
			}
			break;
		case 10:
			setContentTitle(R.string.attention_title);
			String downloadwatchname2 = intent.getStringExtra("downloadwatchname");
			context = downloadwatchname2 + getResources().getString(R.string.watch_update_restart);
			if (null != context) {
				setContentText(context);
			}
			break;
		case 11:
			setContentTitle(R.string.attention_title);
			String downloadwatchname3 = intent.getStringExtra("downloadwatchname");
			context = downloadwatchname3 + getResources().getString(R.string.watch_update_download_error);
			if (null != context) {
				setContentText(context);
			}
			break;
			
		}
	}
}
