/*
 * Shows an app update prompt whose text and actions come from the launching intent's extras. Only
 * downloadtype 5 sets the title, the content and the button labels, and attaches the update
 * listener to the confirm button. The content is built by parseDialogContext from the version, a
 * size in MB from parseFileSize, and the "content" fields of a JSON array. Confirming installs an
 * APK that FileUtil reports as already downloaded, or otherwise saves the URL and file name to
 * shared preferences and starts a download. When updatemust is 1, the cancel button and a double
 * back press both exit the whole application.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.manager.WatchUpdateManager;
import com.zenrivo.watchcontrol.utils.FileUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDialogActivity extends CommonDialogActivity {
	private static final String TAG = "UpdateAPKManager";
	private TextView mPositiveButton;
	private TextView mNegativeButton;
	private TextView mDialogTitle;
	private TextView mDialogContent;
	String updateDesc;
	String updateVersion;
	String url;
	/** * 手表更新管理器 */
	private WatchUpdateManager mWatchUpdateManager;
	
	/**
	 * Stays 0 unless downloadtype is 5, which reads "updatemust" with a default of -1; only the
	 * value 1 makes the update mandatory.
	 */
	int isMustUpdate;
	int filesize,imagesize;
	String filename;
	String context;
	String downloadurl;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always show the toast.
	 */
	private long clickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog);
		setFinishOnTouchOutside(false);
		initView();
		// Without the content view, onCreate returns before any listener is attached, so neither
		// button responds.
		if (mDialogContent != null) {
			mDialogContent.setMovementMethod(ScrollingMovementMethod
					.getInstance());
			mDialogContent.setVerticalScrollBarEnabled(true);
		} else {
			return;
		}
		Intent intent = UpdateDialogActivity.this.getIntent();
		// Missing or unknown types fall to the default branch: the layout's own texts stay and the
		// confirm button gets no listener.
		int donwloadtype = intent.getIntExtra("downloadtype", 0);
        switch (donwloadtype) {
        case 5:
        	isMustUpdate = intent.getIntExtra("updatemust", -1);
    		WCLog.d("UpdateAPKManager", "[AppUpdateDialogActivity][onCreate]donwloadtype = " + donwloadtype+" isMust = "+isMustUpdate);
    		WCLog.d(TAG, "[AppUpdateDialogActivity][onCreate]APP type download start");
    		updateVersion = intent.getStringExtra("updateversion");
    		updateDesc = intent.getStringExtra("updatedesc");
    		filesize = intent.getIntExtra("filesize", -1);
    		WCLog.d(TAG, "[AppUpdateDialogActivity][onCreate]app updatedesc :" + updateDesc);
    		// A null result, from a missing version or description or from bad JSON, makes
    		// onCreate return below before either button gets a listener.
    		context = parseDialogContext(updateVersion, updateDesc, filesize);
    		if (mDialogTitle != null) {
    			mDialogTitle.setText(R.string.update_title);
    		} else {
    			WCLog.d(TAG, "mDialogTitle is null");
    			return;
    		}
    		if (context != null) {
    			mDialogContent.setText(context);
    		} else {
    			WCLog.d(TAG, "the software context is null");
    			return;
    		}
    		if (mPositiveButton != null && mNegativeButton != null) {
    			mPositiveButton.setText(R.string.update_Positive);
    			if(1 == isMustUpdate){
    				mNegativeButton.setText(R.string.watchcontrol_network_indicator_exit);
    			}
    			else{
    				mNegativeButton.setText(R.string.update_Negative);
    			}
    		} else {
    			if (mPositiveButton == null) {
    				WCLog.d(TAG, "mPositiveButton is null");
    				return;
    			} else if (mNegativeButton == null) {
    				WCLog.d(TAG, "mNegativeButton is null");
    				return;
    			}
    		}
    		
    		setOnClickPositiveListener(mUpdateListener);
            break;
        default:
        	WCLog.d("UpdateAPKManager", "[AppUpdateDialogActivity][onCreate]don't defined donwloadtype");
            break;
        }
		// Reached for every download type; for types other than 5, isMustUpdate is still 0, so
		// cancel only closes the dialog.
		if(1 == isMustUpdate){
			mNegativeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					WCLog.e(TAG,"press cancle button to exit application");
					WatchControlApplication.getInstance().setIsAppUpdate(false);
					WatchControlApplication.getInstance().setIsWatchUpdate(false);
					if (!UpdateDialogActivity.this.isFinishing()){
						UpdateDialogActivity.this.finish();
					}
					WatchControlApplication.getInstance().exitApplication();
				}

			});
		}else{
			mNegativeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UpdateDialogActivity.this.finish();
				}

			});
		}

		
	}

	private void initView() {
		mDialogContent = (TextView) this
				.findViewById(R.id.update_dialog_content);
		mDialogTitle = (TextView) this.findViewById(R.id.update_dialog_title);
		mPositiveButton = (TextView) this
				.findViewById(R.id.update_confirm_button);
		mNegativeButton = (TextView) this
				.findViewById(R.id.update_cancel_button);
	}

	/**
	 * Returns null when version or desc is null or the JSON cannot be read; for example version
	 * "2.1" and size 5242880 give lines reading V2.1 and 5.00 MB, followed by the descriptions.
	 */
	public String parseDialogContext(String version, String desc, int filesize) {
		String DescString = null;

		try {
			DescString =  parseFileSize(filesize);
			StringBuilder context = new StringBuilder();
			if (version != null && desc != null) {
				context.append(getResources().getString(R.string.update_version))
						.append("V")
						.append(version)
						.append("\n")
						.append(getResources()
								.getString(R.string.update_filesize)).append(DescString).append(" MB").append("\n")
						.append(getResources().getString(R.string.update_desc));
				// desc must be a JSON array of objects, each with a "content" string; the pieces
				// are joined with no separator, and a missing key throws, so the whole method
				// returns null.
				JSONArray jsonArray = new JSONArray(desc);
				JSONObject jsonObject = new JSONObject();
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					context.append(jsonObject.getString("content"));
				}

			} else {

				WCLog.d(TAG,
						"[AppUpdateDialogActivity][parseDialogContext] version or desc is null");
				return null;
			}
			WCLog.d(
					TAG,
					"[AppUpdateDialogActivity][parseDialogContext]the context:"
							+ context);
			return context.toString();
		} catch (JSONException e) {
			LogWriter.d(TAG, "getDialogContext happen force close."+e.getMessage());
			return null;
		}
	}

	/**
	 * Converts bytes to MB with two decimals: 5242880 gives "5.00", and 524288 gives ".50" because
	 * "#.00" requires no integer digit; -1, the "not supplied" default, is returned as "-1".
	 */
	public String parseFileSize(int filesize) {
		String filesizeString = null;
		if (filesize != -1){
			double size = ((double) filesize / 1024 / 1024);
			DecimalFormat df = new DecimalFormat("#.00");
			 filesizeString = df.format(size);
			WCLog.d(TAG, "[AppUpdateDialogActivity][parseDialogContext]filesize="+size+"filesizeString:"+filesizeString);
		}else {
			 filesizeString = filesize + "";
		}
		return filesizeString;
	}

	/**
	 * Reads the URL and file name from the intent at click time, not in onCreate; filesize is the
	 * value saved by the type 5 branch.
	 */
	private OnClickListener mUpdateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = UpdateDialogActivity.this.getIntent();
			url = intent.getStringExtra("updateurl");
			filename = intent.getStringExtra("apkfilename");
			WCLog.d(TAG, "AppUpdateDialogActivity, url=" + url + " filename = "
					+ filename);
			if (url != null) {
				// When FileUtil reports the file as already downloaded for this size,
				// FileUtil.apkFile is installed instead of downloading again.
				if (FileUtil.isDownloadedApk(filename,filesize)) {
					if (FileUtil.apkFile != null) {
						AppUpdateManager.getInstance(
								getApplicationContext()).installApk(FileUtil.apkFile);
					} else {
						WCLog.d(TAG, "FileUtil.apkFile is null !");
						return;
					}

				} else {
					// commit() writes synchronously, so the URL, file name and OTA flag are stored
					// before the download is started.
					SharedPreferences record = UpdateDialogActivity.this
							.getSharedPreferences("com.zenrivo.watchcontrol.preference",
									Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor recordEditor = record.edit();
					recordEditor.putString("downloadurl", url);
					recordEditor.putString("apkfilename", filename);
					recordEditor.putBoolean("OTA", true);
					recordEditor.commit();
					AppUpdateManager.getInstance(
							getApplicationContext()).startDownload(url, filename);
				}
				// The dialog closes only when a URL was supplied; with a null URL it stays open.
				finish();
			} else {
				WCLog.d(TAG, "the download URL is null !");
				return;
			}
		}
	};

	/**
	 * Attaches the listener to this layout's confirm button rather than leaving it to the base
	 * class.
	 */
	@Override
	public void setOnClickPositiveListener(OnClickListener positiveListener) {
		mPositiveButton.setOnClickListener(positiveListener);
	}

	@Override
	public void setDialogOneButton(boolean isOnButton) {
		super.setDialogOneButton(isOnButton);
		if (isOnButton) {
			mNegativeButton.setVisibility(View.GONE);
		} else {
			mNegativeButton.setVisibility(View.VISIBLE);
		}
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		WCLog.d(TAG, "onKeyDown"+keyCode);
		// For a mandatory update, back never closes the dialog: exit() decides, and returning
		// false keeps the key from the base class.
		if (1 == isMustUpdate && keyCode == KeyEvent.KEYCODE_BACK) {  
			exit();  
			return false;  
		} else {  
			return super.onKeyDown(keyCode, event);  
		}  
	}  

	/** 
	 * 双击退出函数 
	 */  
	private void exit() {  
		// A second back press within 2000 ms exits; for example presses at 10000 and 11500 ms
		// exit, but presses at 10000 and 12500 ms only show the toast again.
		if ((System.currentTimeMillis() - clickTime) > 2000) {  
			WatchControlApplication.getInstance().showCommonToast(R.string.press_back_exit_program);
			clickTime = System.currentTimeMillis();
		} else {  
			WCLog.e(TAG,"exit application");
			WatchControlApplication.getInstance().setIsAppUpdate(false);
			WatchControlApplication.getInstance().setIsWatchUpdate(false);
			if (!UpdateDialogActivity.this.isFinishing()){
				UpdateDialogActivity.this.finish();
			}
			WatchControlApplication.getInstance().exitApplication();
		}
	}
}
