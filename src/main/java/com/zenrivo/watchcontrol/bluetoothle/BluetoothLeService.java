package com.zenrivo.watchcontrol.bluetoothle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.zenrivo.watchcontrol.MainActivity;
import com.zenrivo.watchcontrol.R;

/**
 * Bound service that follows one watch over Bluetooth LE. While the GATT link is up it reads the
 * RSSI every two seconds and broadcasts each reading; a link without a sign of life for 30
 * seconds is closed and reported as a disconnect with the extra "isTimeOut".
 */
public class BluetoothLeService extends Service {
	/**
	 * RSSI_READ_INTERVAL is also the period of the link check. LINK_TIME_OUT is counted from the
	 * last sign of life, so the link closes at the first check more than 30 s after the last
	 * reading. At 2 s a check, that is about 15 missed readings.
	 */
	private static final String TAG = BluetoothLeService.class.getSimpleName();

	private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	private static final String EXTRA_TIME_OUT = "isTimeOut";

	// The follow screen and its alarm use the same line: above -80 is near, -80 or weaker is far.
	private static final int RSSI_IN_DISTANCE = -80;
	private static final int RSSI_READ_INTERVAL = 2000;
	private static final int LINK_TIME_OUT = 30 * 1000;
	private static final int NOTIFICATION_ID = 274;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler();

	private BluetoothGatt mBluetoothGatt;
	private String mFollowWatchImei;
	private boolean mConnected = false;
	private int mRssi = 0;
	private boolean mShowNotification = false;

	/**
	 * Time of the last sign of life of the link: the connect call, the connection and each RSSI
	 * reading. 0 turns the time-out off until the next connection.
	 */
	private long mConnectedTime = 0;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		closeGatt();
		// This also cancels a notification still on screen, so it cannot outlive the service.
		setShowNotification(false);
		super.onDestroy();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				// No reading yet: a fresh link counts as near.
				mRssi = 0;
				// The connection itself counts as a sign of life and restarts the time-out, even
				// after setConnectedTimeZero turned it off.
				mConnectedTime = SystemClock.elapsedRealtime();
				updateNotification();
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				updateNotification();
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onReadRemoteRssi status=" + status);
				return;
			}
			mRssi = rssi;
			// Only a running time-out is refreshed. Once setConnectedTimeZero or closeGatt set 0,
			// readings must not turn it back on.
			if (mConnectedTime != 0) {
				mConnectedTime = SystemClock.elapsedRealtime();
			}
			updateNotification();
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, rssi);
			sendBroadcast(intent);
		}
	};

	private final Runnable mCheckLink = new Runnable() {

		@Override
		public void run() {
			// With no client, following has stopped. Returning without reposting ends the loop.
			if (mBluetoothGatt == null) {
				return;
			}
			// The check also runs while not connected. A connect that never completes, or a
			// dropped link, therefore also times out 30 s after its last sign of life.
			if (mConnectedTime != 0 && SystemClock.elapsedRealtime() - mConnectedTime > LINK_TIME_OUT) {
				Log.d(TAG, "link time out");
				// This closes before notifying. mConnected is then false, so the notification
				// shows the disconnect text, and mConnectedTime is 0, so no second time-out report
				// follows.
				closeGatt();
				updateNotification();
				Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
				intent.putExtra(EXTRA_TIME_OUT, true);
				sendBroadcast(intent);
				return;
			}
			if (mConnected) {
				mBluetoothGatt.readRemoteRssi();
			}
			// The runnable reposts only itself, so exactly one check loop runs per connect.
			mHandler.postDelayed(this, RSSI_READ_INTERVAL);
		}
	};

	/**
	 * Starts following the watch with the given BLE address. Returns 0 when the GATT connect has
	 * started, -1 when it cannot (no adapter, bad address); the result comes by broadcast.
	 */
	public int connect(String address, String watchImei) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "connect: no adapter or bad address " + address);
			return -1;
		}

		// The previous client and its pending check are released first. Without this, a second
		// connect would queue a second mCheckLink and double the read rate.
		closeGatt();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		mFollowWatchImei = watchImei;
		// This is set before connectGatt so that the time-out also covers a connect that never
		// reports back.
		mConnectedTime = SystemClock.elapsedRealtime();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "connect: connectGatt failed");
			closeGatt();
			return -1;
		}
		// The first check comes one interval after the connect call, not at once.
		mHandler.postDelayed(mCheckLink, RSSI_READ_INTERVAL);
		return 0;
	}

	/**
	 * Asks the watch to drop the link; the disconnect arrives by broadcast.
	 */
	public void disconnectGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Stops following: the GATT client is released and no callback or time-out follows.
	 */
	public void closeGatt() {
		mHandler.removeCallbacks(mCheckLink);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// closeGatt sends no broadcast. Callers that need a disconnect report send it themselves,
		// as the time-out does.
		mConnected = false;
		mConnectedTime = 0;
		mFollowWatchImei = null;
	}

	public boolean isBTConnected() {
		return mConnected;
	}

	public boolean isInDistance() {
		// A disconnected watch is never near, whatever the last reading. A reading of exactly -80
		// counts as far.
		return mConnected && mRssi > RSSI_IN_DISTANCE;
	}

	public String getFollowWatchImei() {
		return mFollowWatchImei;
	}

	/**
	 * Turns off the link time-out, so leaving follow mode does not end in a time-out report.
	 */
	public void setConnectedTimeZero() {
		mConnectedTime = 0;
	}

	/**
	 * While on, a watch that goes far or drops the link is also shown in a notification, which
	 * reaches the user when the app is not in front.
	 */
	public void setShowNotification(boolean show) {
		mShowNotification = show;
		if (!show) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(NOTIFICATION_ID);
		}
	}

	private void updateNotification() {
		if (!mShowNotification) {
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A notification is shown only for a far or disconnected watch. Coming back near removes
		// it.
		if (isInDistance()) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ab_icon)
				.setContentTitle(getString(R.string.profile_follow_alert))
				.setContentText(getString(mConnected ? R.string.profile_follow_alert_warning
						: R.string.profile_follow_alert_disconnect))
				.setContentIntent(pendingIntent)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}
}
