/*
 * Scans for nearby Bluetooth devices whose names start with a fixed prefix, lists them, and drives
 * a watch activation exchange with the one the user picks. Discovery broadcasts fill the list in
 * two passes. Picking a device stops the scan, installs a connection listener and asks the user to
 * accept a network notice before connecting. On CONNECTED, `handler` asks ActivateManager to start
 * activation. The watch's replies then flow through MyActivateNumberListener: a random 4-digit
 * code is sent, the user types it back, a room join is requested, and on success the watch is
 * stored, made current in a background task, and the activity finishes toward BaseInfoActivity.
 * Each progress dialog queues a 30-second what-0 message on `mHandler` that ends the wait with a
 * failure toast unless `closeProgressDialog` removes it first.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.bluetooth.BluetoothConnectStatus;
import com.zenrivo.watchcontrol.bluetooth.ConnectStatus;
import com.zenrivo.watchcontrol.bluetooth.ConnectionListener;
import com.zenrivo.watchcontrol.bluetooth.ConstantValue;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.ActivateManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.MyBluetoothManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.security.SecureRandom;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class ConnectBluetoothActivity extends CommonActivity 
{
	private static final String TAG = ConnectBluetoothActivity.class.getSimpleName();

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter = null;

	private ProgressBar mSearchProgress;
	private ListView mScannedDeviceListView;
	private DeviceAdapter mScannedDeviceAdapter = null;
	private TextView mSearchButton;

	/**
	 * When true, the next discovery-finished broadcast starts one more scan instead of ending the
	 * search, so each search runs at most two discovery passes; it drops to false when the second
	 * pass starts.
	 */
	private boolean mScanAgain = true;
	
	private String mImei;
	private String mWatchAccount;
	
	private ConntectService mService;
	
	private ActivateManager mActivateManager;
	
	private String mPhoneNumber;

	/**
	 * Four-digit code made in onStartActivateResponse, sent to the watch account, and later
	 * compared with what the user types.
	 */
	private int mActivateNumber;
	
	/**
	 * Only devices whose name begins with this exact, case-sensitive prefix are listed.
	 */
	private static final String ZW2_DEVICE_NAME = "ZW2-";
	
	
	// 用于停止当前扫描
	private boolean mStopScan = false;

	/**
	 * Shared by every waiting step; created on first use and set back to null by
	 * closeProgressDialog, so the next show builds a new one.
	 */
	MySafeProgressDialog mProgressDialog;

	/**
	 * A tap ends scanning, swaps in a fresh MyConnectionListener on the Bluetooth manager, and
	 * only connects after the user accepts the network notice.
	 */
	private final OnItemClickListener mScannedItemClick = new OnItemClickListener() 
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			stopDiscovery();
			
			// 用于在广播结束扫描时，判断是否是手动停止
			mStopScan = true;
			
			MyDevice device = (MyDevice) mScannedDeviceAdapter.getItem(position);
			// Replaces any listener set by an earlier tap; onDestroy clears it so no status
			// reaches a destroyed activity.
			mService.getBTManager().setBluetoothListener(new MyConnectionListener());
			showNetworkAttention(device.mac);
		}

	};
	
	/**
	 * Moves each connection outcome onto the UI thread, CONNECTED through `handler` and the other
	 * outcomes through runOnUiThread.
	 */
	class MyConnectionListener implements ConnectionListener
	{

		@Override
		public void onConnectionChanged(ConnectStatus status) 
		{
			if (status == ConnectStatus.CONNECTED)
			{
				handler.sendEmptyMessage(0);
			}
			else if (status == ConnectStatus.FAILED)
			{
				// A failed connection closes the progress dialog and shows a one-button dialog
				// whose button also finishes the activity.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeProgressDialog();
						
						final CommonDialog dialog = new CommonDialog(mContext);
						dialog.setTitle(R.string.activate_watch_title);
						dialog.setContextText(R.string.str_bluetooth_device_connect_failed);

						dialog.setDialogOneButton(true);
						dialog.setOnPositiveButtonClick(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
						dialog.show();
					}
				});
			}
			else if (status == ConnectStatus.REFUSE)
			{
				// A refusal only shows a toast; the connecting progress dialog stays until its
				// 30-second timeout on `mHandler` closes it.
				runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						WatchControlApplication.getInstance().showCommonToast(R.string.str_bluetooth_device_connect_refuse);
					}
				});
			}
		}
		
	}
	
	/**
	 * What 0 means the link to the chosen device is up and activation can be requested.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case 0:
				// Drops any further queued CONNECTED messages so activation is requested once per
				// delivery burst.
				handler.removeMessages(0);
				if (mActivateManager != null &&  mActivateManager.startActivate())
				{ 
					// Cancels the connecting timeout first, because showProgressDialog queues a
					// fresh 30-second one for the activation wait.
					mHandler.removeMessages(0);
					showProgressDialog(R.string.str_bluetooth_device_request_activate);
				}
				else
				{
					// The connecting dialog and its timeout are left in place here, so the wait
					// ends when that timeout fires.
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				}
				break;
				
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The comparison with the current remote address ignores case. If already linked to this MAC,
	 * activation is requested at once; otherwise a connection starts, and CONNECTED later reaches
	 * `handler` to request it.
	 */
	private void showNetworkAttention(final String mac)
	{
		final CommonDialog networkAttentionDialog = new CommonDialog(mContext);
		networkAttentionDialog.setTitle(R.string.watchcontrol_network_indicator_title_txt);
		networkAttentionDialog.setContextText(R.string.watchcontrol_watch_network_indicator_txt);
		networkAttentionDialog.setPositiveButtonText(R.string.watchcontrol_network_indicator_agree);
		networkAttentionDialog.setNegativeButtonText(R.string.watchcontrol_network_indicator_exit);
		networkAttentionDialog.setOnPositiveButtonClick(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (mService.getBTManager().isBTConnected() == true
						&& mService.getBTManager().getRemoteAddress().equalsIgnoreCase(mac) == true)
				{//已连接到该设备时无需重新连接，直接请求激活
					if (mActivateManager != null &&  mActivateManager.startActivate())
					{ 
						showProgressDialog(R.string.str_bluetooth_device_request_activate);
					}
					else
					{
						WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
					}	
				}
				else
				{
					mService.getBTManager().connectRemoteDevice(mac);
					showProgressDialog(R.string.str_bluetooth_device_connecting);
				}
				
				// Showing or dismissing a dialog on a finishing activity can throw a window error,
				// hence this check here and at the other dialog calls.
				if (!isFinishing()) {
					networkAttentionDialog.dismiss();
				}
			}
		});

		if (!isFinishing()) {
			networkAttentionDialog.show();
		}
	}
	
	/**
	 * Builds the action bar spinner and puts the search button into its disabled searching state.
	 * It then starts the first scan if Bluetooth is already on. Without an adapter it broadcasts
	 * FAILED with an empty address and finishes before any receiver is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.bluetooth_device_list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflater.inflate(R.layout.refresh_actionbar, null);
		getActionBar().setCustomView(actionBarView, new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		getActionBar().setDisplayShowCustomEnabled(true);
		mSearchProgress = (ProgressBar) actionBarView.findViewById(R.id.search_device);
		mScannedDeviceListView = (ListView) findViewById(R.id.availableList);
		mSearchProgress.setVisibility(View.VISIBLE);

		mSearchButton = (TextView) findViewById(R.id.searchButton);
	    mSearchButton.setEnabled(false);
	    mSearchButton.setText(getResources().getString(
				R.string.str_bluetooth_device_searching_device));
		mSearchButton.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				// Restarts a two-pass search only while the button is enabled, meaning no search
				// is in progress; the spinner is made visible in every enabled-Bluetooth case.
				if (!mBluetoothAdapter.isEnabled()) 
				{
					WatchControlApplication.getInstance().showCommonToast("bt is not open");
				}
				else
				{
					if (mSearchButton != null && mSearchButton.isEnabled() == true)
			    	{
			    		mSearchButton.setEnabled(false);
			    		mSearchButton.setText(getResources().getString(
			    				R.string.str_bluetooth_device_searching_device));
			    		
			    		if (!mBluetoothAdapter.isDiscovering())
			    		{
			    			mScanAgain = true;
			    			mStopScan = false;
			    			doDiscovery();
			    			// Broadcasts are handled on the main thread like this click, so the
			    			// list is empty before any device from the new scan is added.
			    			mScannedDeviceAdapter.clear();
			    		}
			    	}
					
			    	mSearchProgress.setVisibility(View.VISIBLE);
				}
			}
		});

		// Get the local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) 
		{
			showToast(R.string.str_bluetooth_device_not_exist);
			sendConnectStatusBroadcast(BluetoothConnectStatus.FAILED, "");
			finish();
			return;
		}
		else //此时有蓝牙设备硬件模块
		{
			mScannedDeviceAdapter = new DeviceAdapter(this,
					R.layout.bluetooth_device_list_item);
			mScannedDeviceListView.setAdapter(mScannedDeviceAdapter);
			mScannedDeviceListView.setOnItemClickListener(mScannedItemClick);
		}
		
		mContext = this;
		// With Bluetooth off no scan starts here; the state-changed receiver registered in
		// onResume starts one once Bluetooth turns on.
		if (mBluetoothAdapter.isEnabled())
		{
			if (!mBluetoothAdapter.isDiscovering())
			{
				mScanAgain = true;
				doDiscovery();
			}
	    	if (mSearchButton != null)
	    	{
	    		mSearchButton.setEnabled(false);
	    		mSearchButton.setText(getResources().getString(
	    				R.string.str_bluetooth_device_searching_device));
	    	}
	    	mSearchProgress.setVisibility(View.VISIBLE);
		}
		mScannedDeviceAdapter.clear();
		
		// The found/finished receiver lives from here until onDestroy, unlike the state receiver,
		// which lives only while resumed.
		regBroadcastReceiver();
		
		mService = ConntectService.getInstance();
		if (mService != null)
		{
			// mActivateManager stays null when no service instance exists; every later use checks
			// for null.
			mActivateManager = (ActivateManager)mService.getSerivce("5", "activateservice");
		}
	}

	/**
	 * The state receiver is paired with onPause; the activation listener is attached on each
	 * resume and detached in onDestroy.
	 */
	@Override
	protected void onResume() {
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, intent);
		
		if (mActivateManager != null)
		{
			mActivateManager.setActivateNumberListener(new MyActivateNumberListener());
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		// Closing the progress dialog also removes pending timeouts. Both listeners are detached
		// so late callbacks find nothing to update.
		super.onDestroy();
		
		closeProgressDialog();
		
		// 无蓝牙硬件时接收器未注册
		if (mBluetoothAdapter != null)
		{
			stopDiscovery();
			unregBroadcastReceiver();
		}
		
		if (mService != null)
		{
			mService.getBTManager().setBluetoothListener(null);
		}
		
		if (mActivateManager != null)
		{
			mActivateManager.setActivateNumberListener(null);
		}
	}

	// 显示toast
	private void showToast(int resId) {
		WatchControlApplication.getInstance().showCommonToast(resId);
	}

	/**
	 * The status travels as its enum ordinal, so receivers must decode it with the same
	 * BluetoothConnectStatus order; reordering that enum changes what they read.
	 */
	private void sendConnectStatusBroadcast(BluetoothConnectStatus status, String address)
	{
		Intent intent = new Intent(ConstantValue.MY_BLUETOOTH_CONNECT_ACTION);
		intent.putExtra(ConstantValue.MY_BLUETOOTH_CONNECT_RESULT_KEY, status.ordinal());
		intent.putExtra(ConstantValue.MY_BLUETOOTH_REMOTE_ADDRESS_KEY, address);
		sendBroadcast(intent);
	}
	
	private void notifyAdapterChanged(DeviceAdapter adapter) {
		adapter.notifyDataSetChanged();
	}
	
	private void regBroadcastReceiver()
	{
		// Register for broadcasts when a device is discovered and when discovery has finished
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
	}
	
	private void unregBroadcastReceiver()
	{
		// Unregister broadcast listeners
        unregisterReceiver(mReceiver);
	}
	
	/**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() 
    {
        Log.d(TAG, "doDiscovery");
        // Request discover from BluetoothAdapter
        mBluetoothAdapter.startDiscovery();
    }
    
    private void stopDiscovery()
    {
    	Log.d(TAG, "stopDiscovery");
        // Request stop discover from BluetoothAdapter
        mBluetoothAdapter.cancelDiscovery();
    }
    
    
	/**
	 * Recycles convertView rows and shows each device's name and MAC; setData swaps all items
	 * while holding the adapter's lock.
	 */
	private class DeviceAdapter extends ArrayAdapter<MyDevice> {

		LayoutInflater mInflater;

		public DeviceAdapter(Context context, int resource) 
		{
			super(context, resource);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<MyDevice> deviceList) 
		{
			synchronized (this) {
				clear();
				if (deviceList != null) {
					addAll(deviceList);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.bluetooth_device_list_item,
						parent, false);
			} else {
				view = convertView;
			}

			MyDevice item = getItem(position);
			
			TextView tv = (TextView) view.findViewById(R.id.device_name);
			tv.setText(item.name);
			
			tv = (TextView) view.findViewById(R.id.device_mac);
			tv.setText(item.mac);
			return view;
		}
	}
	
	/**
	 * Name and MAC are copied from BluetoothDevice as read, but only entries with both non-null
	 * are ever added to the list.
	 */
	private class MyDevice
	{
		// Class for storing bluetooth device info
		String name, mac;
		
		public MyDevice(String devname, String devmac) 
		{
			name = devname;
			mac = devmac;
		}
	}
	
	// The BroadcastReceiver that listens for discovered devices
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		// Handles found devices by filtering and de-duplicating them into the list. It handles the
		// end of each discovery pass by either starting the second pass or ending the search and
		// re-enabling the search button.
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action))
			{
				if (action.equals(BluetoothDevice.ACTION_FOUND)) // When discovery
														// finds a device
				{
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Built before the checks below but only added once they pass.
					MyDevice myDevice = new MyDevice(device.getName(), device.getAddress());
					// Devices for which CommonUtil reports type 2 are skipped.
					int type = CommonUtil.getDeviceTypeFromDevice(device);
					if (device.getName() != null && 
							device.getAddress() != null && type != 2)
					{
						if (device.getName().startsWith(ZW2_DEVICE_NAME))
						{
							Log.d(TAG, "device name = " + device.getName());
							// A device already listed with the same name and MAC, both compared
							// ignoring case, is skipped. For example, a device added in the first
							// pass and found again in the second returns here instead of appearing
							// twice.
							for (int i=0; i<mScannedDeviceAdapter.getCount(); i++)
							{
								if (mScannedDeviceAdapter.getItem(i).name != null 
										&& device.getName() != null 
										&& mScannedDeviceAdapter.getItem(i).name.equalsIgnoreCase(device.getName())
										&& mScannedDeviceAdapter.getItem(i).mac != null 
										&& device.getAddress() != null 
										&& mScannedDeviceAdapter.getItem(i).mac.equalsIgnoreCase(device.getAddress()))
								{
									return;
								}
							}
							mScannedDeviceAdapter.add(myDevice);
							notifyAdapterChanged(mScannedDeviceAdapter);
						}
					}
				} 
				else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
				{
					Log.d(TAG, "intent action = " + action);
					
					// First pass ends with mScanAgain true and mStopScan false, so it starts pass
					// two and returns. Pass two ends with mScanAgain false and falls through to
					// reset the UI. A tap during pass one sets mStopScan, so pass two is skipped
					// and the flag is cleared.
					if (mScanAgain == true)
					{
						if (mStopScan == false)
						{
							mScanAgain = false;
							doDiscovery();
							return;
						}
						else
						{
							mStopScan = false;
						}
					}
					mStopScan = false;
					
					mSearchProgress.setVisibility(View.GONE);
					if (mSearchButton != null)
				    {
						mSearchButton.setText(getResources()
								.getString(R.string.str_bluetooth_device_touch_search_device));
						mSearchButton.setEnabled(true);
				    }
				}
			}
		}
	};

	/**
	 * While resumed, any adapter state change that leaves Bluetooth on and idle restarts a full
	 * two-pass search with an emptied list and the searching UI.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					if (!mBluetoothAdapter.isDiscovering()) {
						mScanAgain = true;
						doDiscovery();
						mScannedDeviceAdapter.clear();
						if (mSearchButton != null) {
							mSearchButton.setEnabled(false);
							mSearchButton.setText(getResources().getString(
									R.string.str_bluetooth_device_searching_device));
						}
						mSearchProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	
	// 返回一个4位随机数
	private int getRandomNumber() 
	{
		// nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999: 0 becomes 1000 and
		// 8999 becomes 9999, always four digits.
		int number = new SecureRandom().nextInt(9000) + 1000;
		return number;
	}
	
	/**
	 * What 0 ends a wait with the activation-failure toast, whether queued by a timeout or sent at
	 * once; what 1 means the watch took the code, so the user is asked to type it.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_fail);
				break;
			case 1:
				closeProgressDialog();
				inputActivateNumberDialog();
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * The dialog cannot be cancelled and takes at most 4 characters. A matching code requests the
	 * room join and closes the dialog. A wrong or empty code only shows a toast and keeps the
	 * dialog open.
	 */
	private void inputActivateNumberDialog() 
	{

		final EditDialog dialog = new EditDialog(mContext);
		dialog.setTitle(R.string.watch_input_activation_code);
		dialog.setTextWatcher(2);
		dialog.setEditMaxLength(4);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnPositiveButtonClick(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if (dialog.getContentText() != null
						&& !dialog.getContentText().isEmpty()) 
				{
					// Compared as a number, so input like 0123 becomes 123 and can never match a
					// code in the 1000 to 9999 range.
					if (Integer.parseInt(dialog.getContentText().toString()) == mActivateNumber) 
					{
						if (mActivateManager != null && mActivateManager.requestJoinRoom(mWatchAccount))
						{
							showProgressDialog(R.string.watch_is_activating);
						}
						else
						{
							WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
						}
						
						if (!isFinishing()) 
						{
							dialog.dismiss();
						}
					} 
					else 
					{
						WatchControlApplication.getInstance()
								.showCommonToast(R.string.watch_activation_wrong_code);
					}
				} 
				else 
				{
					WatchControlApplication.getInstance()
							.showCommonToast(R.string.watch_no_activation_code);
				}
			}
			
		});
		dialog.setOnCancelButtonClick(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// cancelActivate runs on a new thread that nobody waits for; the dialog closes
				// immediately and the activity stays open.
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (mActivateManager != null)
						{
							mActivateManager.cancelActivate(mWatchAccount);
						}
					}
				}).start();
				if (!isFinishing()) {
					dialog.dismiss();
				}
			}
		});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private class MyActivateNumberListener implements DataControlListener.ActivateNumberListener {

		@Override
		public void onGetActivateNumber(int value) 
		{
			
		}

		@Override
		public void onGetJoinRoomResponse(String result, String phone) 
		{
			// The result string is read as an integer, and 1 means the join succeeded; anything
			// else closes the progress dialog with the failure toast.
			if (Integer.valueOf(result) == 1) 
			{
				mPhoneNumber = phone; 
				closeProgressDialog();
				
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_success);
				// The new watch gets its JID from the watch account found during activation, the
				// IMEI from the start response, and a default nickname resource.
				final WatchInfoItem watchInfo = new WatchInfoItem();
				watchInfo.setWatchJid(DataManager.getInstance(getApplicationContext()).getJid(mWatchAccount));
				watchInfo.setWatchImei(mImei);
				watchInfo.setWatchName(getString(R.string.watchinfo_settings_nickname_pre));
				WatchManager.getInstance().addWatchAccount(watchInfo);
				
				// Runs on the thread pool, so making the watch current and joining the chat
				// proceed while this method goes on to navigation.
				MoveToCurrentWatchTask moveToCurrentWatchTask = new MoveToCurrentWatchTask();
				moveToCurrentWatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, watchInfo);
				
				// A phone string of exactly 11 characters is saved at once and the user goes
				// straight on; null or any other length leads to the phone-number dialog instead.
				if (mPhoneNumber != null && mPhoneNumber.length() == 11)
				{
					LogWriter.d(TAG, "phone = " + mPhoneNumber);
					try 
					{
						VCard card = new VCard();
						card.setField("PHONENUMBER", mPhoneNumber);
						DataManager.getInstance(getApplicationContext()).setMemberInfo(mImei, card);
						CommonUtil.setCurrentPhoneNumber(mContext, mPhoneNumber, false);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					mContext.startActivity(new Intent(mContext, BaseInfoActivity.class));
					// Both success paths, and both buttons of the phone dialog, finish with result
					// code 3.
					setResult(3);
					finish();
				}
				else
				{
					if (mPhoneNumber != null)
					{
						LogWriter.d(TAG, "phone = " + mPhoneNumber);
					}
					else
					{
						LogWriter.d(TAG, "phone = null");
					}
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							// mImei is passed as the key, the same key the direct path gives
							// setMemberInfo.
							inputPhoneNumberDialog(mImei);
						}
					});
				}
			} 
			else 
			{
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_fail);
			}
		}

		/**
		 * The Bluetooth thread is closed for every result. Results 0, 2 and 3 each show their
		 * toast and close the progress dialog. Result 1 continues the exchange and returns early,
		 * leaving the dialog up.
		 */
		@Override
		public void onStartActivateResponse(String result, String imei) 
		{
			// 关闭蓝牙连接
			MyBluetoothManager.getInstance(mContext).closeBluetoothThread();
			if (Integer.valueOf(result) == 0) 
			{
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_can_not_activate);
			} 
			else if (Integer.valueOf(result) == 1) 
			{
				mActivateNumber = getRandomNumber(); // 返回一个4位随机数
				mImei = imei;

				// Drops the earlier timeout; showProgressDialog then queues a new 30-second one
				// for the code exchange.
				mHandler.removeMessages(0);
				showProgressDialog(R.string.str_bluetooth_device_send_activate);
				// 获取到手表号时的逻辑
				String watchjid = DataManager.getInstance(getApplicationContext()).getJidFromPhone(imei);
				// With no JID for this IMEI the wait ends at once through what 0, which closes the
				// dialog with the failure toast.
				if (watchjid == null) 
				{
					mHandler.sendEmptyMessage(0);
					return;
				}

				mWatchAccount = DataManager.getInstance(getApplicationContext())
										.getName(watchjid);
				WCLog.d("Connected Activate number generated");
				
				if (mActivateManager != null)
				{
					// The watch's acknowledgment comes back through onGetActivateCodeResponse
					// while the progress dialog and its timeout stay up.
					mActivateManager.sendActivateCode(mWatchAccount, mActivateNumber);
				}
				return;
			} 
			else if (Integer.valueOf(result) == 2) 
			{
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_no_network);
			} 
			else if (Integer.valueOf(result) == 3) 
			{
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_is_activated);
			}
			closeProgressDialog();
		}

		/**
		 * Turns the acknowledgment into `mHandler` message 1 for success or 0 for failure, so both
		 * are handled on the UI thread.
		 */
		@Override
		public void onGetActivateCodeResponse(boolean result) 
		{
			if (result == true) 
			{
				mHandler.sendEmptyMessage(1);	
			} 
			else 
			{
				mHandler.sendEmptyMessage(0);
			}
		}

	}
	
	/**
	 * Reuses the current dialog when one exists. Each call queues another 30-second what-0
	 * message; only closeProgressDialog or an explicit removeMessages(0) cancels it, and if it
	 * fires the dialog closes with the failure toast.
	 */
	private void showProgressDialog(int res)
	{
		if (mProgressDialog == null) 
		{
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
	
		mProgressDialog.setMessage(getString(res));
		mProgressDialog.show();
		mHandler.sendEmptyMessageDelayed(0, 30*1000);
	}
	
	/**
	 * Pending timeouts are removed even when no dialog is showing; the field is only cleared when
	 * a shown dialog is dismissed.
	 */
	public void closeProgressDialog()
	{
		mHandler.removeMessages(0);
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Both buttons open BaseInfoActivity, set result 3 and finish. Only the positive one saves the
	 * entered text, capped at 11 characters, as the watch's phone and as the current phone number.
	 */
	private void inputPhoneNumberDialog(final String watchroom) 
	{

		final EditDialog dialog = new EditDialog(mContext);
		dialog.setTitle(R.string.watch_input_watch_number);
		dialog.setTextWatcher(2);
		dialog.setCanceledOnTouchOutside(false) ;
		dialog.setEditMaxLength(11);
		dialog.setOnPositiveButtonClick(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try 
				{
					VCard card = new VCard();
					card.setField("PHONENUMBER", dialog.getContentText().toString());
					DataManager.getInstance(getApplicationContext()).setMemberInfo(watchroom, card);
					CommonUtil.setCurrentPhoneNumber(mContext, dialog.getContentText().toString(), false);
				} catch (NumberFormatException e) {

				}
				mContext.startActivity(new Intent(mContext, BaseInfoActivity.class));
				setResult(3);
				if (!isFinishing()) 
				{
					dialog.dismiss();
				}
				finish();
			}
		});
		dialog.setOnCancelButtonClick(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mContext.startActivity(new Intent(mContext, BaseInfoActivity.class));
				setResult(3);
				if (!isFinishing()) 
				{
					dialog.dismiss();
				}
				finish();
			}
		});
		if (!isFinishing()) 
		{
			dialog.show();
		}
	}
	
	/**
	 * In the background it adds the current user as admin family member with order 0, makes the
	 * watch current, stores its IMEI and syncs the watch info, then joins the multi-user chat
	 * named by the IMEI. onPostExecute then announces the change on the UI thread.
	 */
	class MoveToCurrentWatchTask extends AsyncTask<WatchInfoItem, Void, Void> 
	{

		@Override
		protected Void doInBackground(WatchInfoItem... params) 
		{
			
			if (params[0] != null)
			{
				FamilyMemberItem familyMember = new FamilyMemberItem();
				familyMember.setIsMemberAdmin(true);
				familyMember.setMemberId(DataManager.getInstance(getApplicationContext()).getJid(CommonUtil.getCurrentClientAccount()));
				familyMember.setMemberName(ConnectBluetoothActivity.this.getString(R.string.familymember_list_relation));
				familyMember.setMemberOrder(0);
				familyMember.setMemberPhone(CommonUtil.getCurrentClientPhone());
				params[0].addFamilyMember(familyMember);
			}
			
			// The family member is added before the watch becomes current, so the synced info
			// already includes the user.
			WatchManager.getInstance().setCurrentWatch(params[0]);
			CommonUtil.setObserveWatchIMEI(mContext, params[0].getWatchImei());
			CommonUtil.syscCurrentWatchInfo(mContext);

			DataManager.getInstance(getApplicationContext()).joinMultiUserChat(params[0].getWatchImei(), CommonUtil.getCurrentClientAccount());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// Sent only after all background steps finish, so listeners see the new current watch.
			Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED");
			sendBroadcast(intent);
			super.onPostExecute(result);
		}
		
	}
	
}
