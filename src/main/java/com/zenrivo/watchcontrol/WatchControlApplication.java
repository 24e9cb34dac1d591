/*
 * Process-wide state holder for the app. onCreate stores the static instance returned by
 * getInstance, applies the LogToFile preference to LogWriter, and posts ACRA setup with a
 * StorageSender. The class tracks activities that register themselves, update and notification
 * flags, and a BluetoothLeService reference filled through the exposed ServiceConnection. All
 * toast calls are posted to mHandler and share one Toast object. exitApplication finishes the
 * tracked activities and cancels pending and visible toasts.
 */
package com.zenrivo.watchcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.zenrivo.watchcontrol.bluetoothle.BluetoothLeService;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.StorageSender;

@ReportsCrashes(formKey = "")
public class WatchControlApplication extends Application{
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static WatchControlApplication sApplication;
	/**
	 * ArrayList keeps duplicates, and remove drops only the first match, so each addActivity needs
	 * its own removeActivity.
	 */
	private ArrayList<Activity> mActivities = new ArrayList<Activity>();
	
	/**
	 * These flags are boxed; setters taking Boolean accept null, and the matching getters then
	 * return null. setIsAppUpdate takes a primitive, so isAppUpdate is never null.
	 */
	private Boolean isAppUpdate = false;
	private Boolean isWatchUpdate = false;
	private Boolean isClickAppUpdate = false;
	private Boolean isClickWatchUpdate = false;
	private Boolean isAppNotification = false;
	private Boolean isAutoWatchVersion = true;
	private Boolean isWatchNotification = false;
	
	public Boolean getIsAppUpdate() {
		return isAppUpdate;
	}

	private BluetoothLeService mBluetoothLeService;

	public BluetoothLeService getBluetoothLeService() {
		return mBluetoothLeService;
	}
	
	public void setBluetoothService(BluetoothLeService bluetoothservice) {
	    mBluetoothLeService = bluetoothservice;
	}
	
	/**
	 * Callers bind BluetoothLeService with this connection; on connect, the service is taken from
	 * its LocalBinder and a broadcast announces it.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		    @Override
		    public void onServiceConnected(ComponentName componentName, IBinder service) {
		        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		        sendBroadcast(new Intent("com.zenrivo.watchcontrol.ACTION_BLE_SERVICE_CONNECTED"));
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName componentName) {
		        // Cleared on disconnect, so getBluetoothLeService returns null until the next
		        // bind.
		        mBluetoothLeService = null;
		    }
	};
	
	public ServiceConnection getServiceConnection() {
		return mServiceConnection;
	}
	
	public void setIsAppUpdate(boolean isAppUpdate) {
		this.isAppUpdate = isAppUpdate;
	}

	public static WatchControlApplication getInstance() {
		return sApplication;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance works for any code that runs afterwards.
		sApplication = this;
		// Same preference file and mode that MainActivity uses.
		boolean isLogToFile =  this.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS).getBoolean("LogToFile", false);
        LogWriter.setLogToFile(isLogToFile);
		
	    // Set up ACRA once the main looper runs
		new Handler().post(new Runnable() { 
	        @Override 
	        public void run() { 
	        	initACRA();
	        } 
	    });
	}
	
	private void initACRA() { 
        // Initiating ACRA
        ACRA.init(this);
        // Reports go to StorageSender in place of ACRA's default sender.
        StorageSender sender = new StorageSender(this);
        ACRA.getErrorReporter().setReportSender(sender);
    }
	
	public void addActivity(Activity act) {
		mActivities.add(act);
	}

	public void removeActivity(Activity act) {
		mActivities.remove(act);
	}
	
	public void exitApplication() {
		for(Activity act : mActivities){
			act.finish();
		}
		// Drops queued what-0 show messages before cancelling the visible toast.
		mHandler.removeMessages(0);
		if(null != mToast) {
			mToast.cancel();
		}
	}
	
	private final List<Activity> activityList = new LinkedList<Activity>();   	  
    /**
     * Finishes each entry of activityList, then ends the process with System.exit(0).
     */
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();  
        }  
        System.exit(0);  
    }

	// for message
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 shows the shared toast; other codes are ignored.
			switch (msg.what) {
			case 0:
				mToast.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Created lazily by the first show call; later calls only replace its text.
	 */
	private Toast mToast;
	
	/**
	 * Posting runs creation and show on the looper of the thread that created this object,
	 * whatever thread calls in.
	 */
	public void showCommonToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null == mToast) {
					// 避免重复创建的Toast无法立即取消显示
					mToast = Toast.makeText(getApplicationContext(),
							resId, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(resId);
				}
				mToast.show();
			}
		});
	}
	
	/**
	 * The duration applies only when the toast is first created: showCommonToast(a) followed by
	 * showCommonLongToast(b) reuses the short toast.
	 */
	public void showCommonLongToast(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null == mToast) {
					// 避免重复创建的Toast无法立即取消显示
					mToast = Toast.makeText(getApplicationContext(),
							resId, Toast.LENGTH_LONG);
				} else {
					mToast.setText(resId);
				}
				mToast.show();
			}
		});
	}
    
	/**
	 * Same reuse path as the resource-id version, with a string.
	 */
	public void showCommonToast(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null == mToast) {
					// 避免重复创建的Toast无法立即取消显示
					mToast = Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
				}
				mToast.show();
			}
		});
	}
	
	public Boolean getIsWatchUpdate() {
		return isWatchUpdate;
	}

	public void setIsWatchUpdate(Boolean isWatchUpdate) {
		this.isWatchUpdate = isWatchUpdate;
	}

	public Boolean getIsClickAppUpdate() {
		return isClickAppUpdate;
	}

	public void setIsClickAppUpdate(Boolean isClickAppUpdate) {
		this.isClickAppUpdate = isClickAppUpdate;
	}

	public Boolean getIsClickWatchUpdate() {
		return isClickWatchUpdate;
	}

	public void setIsClickWatchUpdate(Boolean isClickWatchUpdate) {
		this.isClickWatchUpdate = isClickWatchUpdate;
	}

	public Boolean getIsAppNotification() {
		return isAppNotification;
	}

	public void setIsAppNotification(Boolean isAppNotification) {
		this.isAppNotification = isAppNotification;
	}

	public Boolean getIsAutoWatchVersion() {
		return isAutoWatchVersion;
	}

	public void setIsAutoWatchVersion(Boolean isAutoWatchVersion) {
		this.isAutoWatchVersion = isAutoWatchVersion;
	}

	public Boolean getIsWatchNotification() {
		return isWatchNotification;
	}

	public void setIsWatchNotification(Boolean isWatchNotification) {
		this.isWatchNotification = isWatchNotification;
	}

	/**
	 * Primitive flag, false until set.
	 */
	private boolean isChangeFollowMode = false;
	public void setIsChangeFollowMode(boolean ischangefollowmode){
		this.isChangeFollowMode = ischangefollowmode;
	}
	public boolean getIsChangeFollowMode(){
		return this.isChangeFollowMode;
	}
}
