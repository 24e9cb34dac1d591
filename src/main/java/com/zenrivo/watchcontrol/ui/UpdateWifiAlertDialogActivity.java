/*
 * Shows a confirmation dialog before an APK download, using the "filename" and "url" extras read
 * in onCreate. Confirming with a file name creates the file through FileUtil, shows
 * AppUpdateManager's notification, starts the download thread when a URL is also present, and then
 * closes. Cancelling marks that nothing is downloading through UpdateUtil and closes.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.utils.FileUtil;
import com.zenrivo.watchcontrol.utils.UpdateUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

public class UpdateWifiAlertDialogActivity extends CommonDialogActivity {
	private static final String TAG = "UpdateAPKManager";
	private TextView mPositiveButton;
	private TextView mNegativeButton;
	private TextView mDialogTitle;
	private TextView mDialogContent;
	private String filename = null;
	private String url  = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_wifi_alert_dialog);
		setFinishOnTouchOutside(false);
		initView();
		Intent intent = getIntent();
		filename = intent.getStringExtra("filename");
		url = intent.getStringExtra("url");
		WCLog.d(TAG,"filename= "+filename+" \nurl="+url);
		// Without the content view, onCreate returns before either button gets a listener.
		if (mDialogContent != null) {
			mDialogContent.setMovementMethod(ScrollingMovementMethod.getInstance());
			mDialogContent.setVerticalScrollBarEnabled(true);
		} else {
			WCLog.d(TAG,"mDialogContent is null");
			return;
		}

		mPositiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a null file name nothing is created or started, but the dialog still
				// closes.
				if (filename != null) {
					FileUtil.createFile(filename);//new apk file
					AppUpdateManager.getInstance(getApplicationContext()).createNotification();
					if (url != null) {
						AppUpdateManager.getInstance(getApplicationContext()).createDownloadFileThread(url);
					}
				}
				finish();
			}
		});

		mNegativeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the downloading flag held by UpdateUtil, since the download is declined.
				UpdateUtil.setIsDownloading(false);
				finish();
			}
		});
	}

	private void initView() {
		mDialogContent = (TextView) this.findViewById(R.id.wifi_showtext);
		mDialogTitle = (TextView) this.findViewById(R.id.wifi_dialog_title);
		mPositiveButton = (TextView) this
				.findViewById(R.id.wifi_confirm_button);
		mNegativeButton = (TextView) this
				.findViewById(R.id.wifi_cancel_button);
	}
}
