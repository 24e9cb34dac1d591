/*
 * Lets a logged-in user activate a watch, either by scanning a code that yields the watch IMEI or
 * through a Bluetooth connection screen. On the scan path, the activity confirms the IMEI, looks
 * up the watch account, generates a random four-digit code and sends it through ActivateManager.
 * The manager's callbacks on MyActivateListener then drive the code entry dialog, the join-room
 * request and, on success, registration of the watch and its phone number. Worker threads report
 * back through mHandler, whose message 0 serves both as the failure signal and as the 30-second
 * timeout. The listener is attached in onResume, after mActivateManager has been obtained in
 * onCreate.
 */
package com.zenrivo.watchcontrol.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.ActivateManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.security.SecureRandom;

public class ActivateWayActivity extends CommonActivity {

	private static final String TAG = "ActivateWayActivity";

	private MyActivateListener mListener;
	private ActivateManager mActivateManager;

	private TextView mBT;
	private TextView mScan;

	private Context mContext;
	MySafeProgressDialog mProgressDialog;
	/**
	 * Watch account name resolved from the JID found for the scanned IMEI; used to send the code,
	 * join, cancel and build the watch item.
	 */
	private String mWatchAccount;

	/**
	 * Set on the worker thread in showNetworkAttention and compared against the user's entry in
	 * inputActivateNumberDialog.
	 */
	private int mActivateCode;
	private String mPhoneNumber;
	private CommonDialog mCommonDialog;

	private String mImei;

	/**
	 * Created without a looper argument, so it handles messages on the thread that builds the
	 * activity; worker threads and manager callbacks post here to touch dialogs. What 0 closes
	 * progress and reports failure, 1 closes progress and opens code entry, and 2 reports that
	 * Bluetooth could not be enabled.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					closeProgressDialog();
					WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_fail);
					break;
				case 1 :
					closeProgressDialog();
					inputActivateNumberDialog();
					break;
				case 2 :
					WatchControlApplication.getInstance().showCommonToast(R.string.str_bluetooth_device_enable_failed);
					break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_way);

		mContext = this;
		mListener = new MyActivateListener();
		if (ConntectService.getInstance() != null) {
			// Stays null when the connection service instance is absent; every later use of
			// mActivateManager checks for null, so activation requests are then not sent.
			mActivateManager = (ActivateManager) ConntectService.getInstance().getSerivce("5", "activateservice");
		}
		mBT = (TextView) findViewById(R.id.activate_by_bt);
		mScan = (TextView) findViewById(R.id.activate_by_scan);

		mBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DataManager.getInstance(getApplicationContext()).isLogedIn() && NetworkUtil.isNetworkAvailable(mContext)) {
					// An already connected Bluetooth state goes straight to the connection screen
					// with request code 2; otherwise the user is first asked to switch Bluetooth
					// on.
					if (NetworkUtil.isBTConnect()) {
						Intent it = new Intent(mContext, ConnectBluetoothActivity.class);
						startActivityForResult(it, 2);
					} else {
						showOpenBluetoothDialog();

					}
				}
				else {
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				}

			}
		});
		mScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DataManager.getInstance(getApplicationContext()).isLogedIn() && NetworkUtil.isNetworkAvailable(mContext)) {
					Intent it = new Intent(ActivateWayActivity.this, CaptureActivity.class);
					// Request code 0 pairs with onActivityResult, which expects result code 1 with
					// the scanned text in the "RESULT" extra.
					startActivityForResult(it, 0);
				}
				else {
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mActivateManager != null) {
			// Registered on each resume so that code-delivery and room-join callbacks reach this
			// activity's listener.
			mActivateManager.setActivateNumberListener(mListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanned text is kept as mImei and later used both to look up the watch JID and as
		// the room id when saving the phone number.
		if (requestCode == 0 && resultCode == 1) {
			mImei = data.getStringExtra("RESULT");
			if (mImei != null) {
				final CommonDialog dialog = new CommonDialog(mContext);
				dialog.setTitle(R.string.activate_watch_title);
				dialog.setContextText(getString(R.string.activate_watch_scan_result) 
						+ mImei + getString(R.string.activate_watch_scan_result_ensure));
				dialog.setOnPositiveButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Login and network are checked again because they may have changed while
						// the scanner was open.
						if (NetworkUtil.isNetworkAvailable(mContext) && DataManager.getInstance(getApplicationContext()).isLogedIn()) {
							showNetworkAttention();
									if (!ActivateWayActivity.this.isFinishing()) {
										dialog.dismiss();
									}
								}
								else {
									WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
								}
					}
				});
				dialog.show();
			} else {
				WatchControlApplication.getInstance().showCommonToast(R.string.activate_watch_scan_result_wrong);
			}
		} else if (requestCode == 2 && resultCode == 3) {
			finish();
		}

	}

	private void showNetworkAttention() {

		// mCommonDialog is shared with showOpenBluetoothDialog; each call rewrites its title, text
		// and positive action before showing it.
		if(mCommonDialog==null){
			mCommonDialog=new CommonDialog(mContext);
		}		
		mCommonDialog.setTitle(R.string.watchcontrol_network_indicator_title_txt);
		mCommonDialog.setContextText(R.string.watchcontrol_watch_network_indicator_txt);
		mCommonDialog.setPositiveButtonText(R.string.watchcontrol_network_indicator_agree);
		mCommonDialog.setNegativeButtonText(R.string.watchcontrol_network_indicator_exit);
		mCommonDialog.setOnPositiveButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Starts the 30-second timeout in showProgressDialog; if no code response
						// arrives in time, message 0 closes the progress and shows failure.
						showProgressDialog(R.string.str_bluetooth_device_send_activate);
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Runs off the main thread. A null JID for the IMEI ends the
								// attempt with failure message 0. Otherwise the code is stored in
								// mActivateCode before sending, so the entry dialog can later
								// compare against it.
								String watchjid = DataManager.getInstance(getApplicationContext()).getJidFromPhone(mImei);
								if (watchjid == null) {
									mHandler.sendEmptyMessage(0);
								} else {
									mWatchAccount = DataManager.getInstance(getApplicationContext()).getName(watchjid);
									mActivateCode = getRandomNumber();
									if (mActivateManager != null) {
										mActivateManager.sendActivateCode(mWatchAccount, mActivateCode);
									}
								}
							}
						}).start();

						if (!ActivateWayActivity.this.isFinishing()) {
							mCommonDialog.dismiss();
						}
					}
				});
		if (!this.isFinishing()) {
			mCommonDialog.show();
		}
	}

	private void showOpenBluetoothDialog() {
		
		if(mCommonDialog==null){
			mCommonDialog=new CommonDialog(mContext);
		}		
		mCommonDialog.setTitle(R.string.activate_watch_title);
		mCommonDialog.setContextText(R.string.str_bluetooth_device_if_open);
		mCommonDialog.setOnPositiveButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// A false result from enable() is reported through message 2, so the toast
						// is shown from the handler's thread rather than this worker thread.
						if (BluetoothAdapter.getDefaultAdapter().enable()) {
							Intent it = new Intent(mContext, ConnectBluetoothActivity.class);
							startActivityForResult(it, 2);
						} else {
							mHandler.sendEmptyMessage(2);
						}
					}
				}).start();
				mCommonDialog.dismiss();
			}
		});
		mCommonDialog.show();
	}

	private void showProgressDialog(int resouceId) {
		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(this.getString(resouceId));
		mProgressDialog.show();
		// Each call queues a new timeout; closeProgressDialog removes every pending what-0
		// message, so a response that arrives in time cancels the failure report.
		mHandler.sendEmptyMessageDelayed(0, 30000);
	}

	private void inputActivateNumberDialog() {
		final EditDialog dialog = new EditDialog(mContext);
		dialog.setTitle(R.string.watch_input_activation_code);
		dialog.setTextWatcher(2);
		// Four characters match the width of the codes produced by getRandomNumber.
		dialog.setEditMaxLength(4);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.getContentText() != null && !dialog.getContentText().isEmpty()) {
					// Only the code this activity generated and sent is accepted. For example, if
					// mActivateCode is 4821, typing 4821 sends the join request, while 4820 only
					// shows the wrong-code toast and keeps the dialog open.
					if (Integer.valueOf(dialog.getContentText()) == mActivateCode) {
						showProgressDialog(R.string.watch_is_activating);
						new Thread(new Runnable() {

							@Override
							public void run() {
								if (mActivateManager != null) {
									mActivateManager.requestJoinRoom(mWatchAccount);
								}
							}
						}).start();
						dialog.dismiss();
					} else {
						WatchControlApplication.getInstance().showCommonToast(R.string.watch_activation_wrong_code);
					}
				} else {
					WatchControlApplication.getInstance().showCommonToast(R.string.watch_no_activation_code);
				}
			}
		});
		dialog.setOnCancelButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling tells the manager to abandon activation for mWatchAccount, on a
				// worker thread like the other manager calls.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (mActivateManager != null) {
							mActivateManager.cancelActivate(mWatchAccount);
						}
					}
				}).start();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks for the watch phone number when the join response did not carry an 11-character one.
	 * Both buttons end by opening BaseInfoActivity and finishing this activity; only the positive
	 * button stores the entered number, as a vCard field on the watch room and as the current
	 * phone number.
	 */
	private void inputPhoneNumberDialog(final String watchroom) {
		final EditDialog dialog = new EditDialog(mContext);
		dialog.setTitle(R.string.watch_input_watch_number);
		dialog.setTextWatcher(2);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setEditMaxLength(11);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					org.jivesoftware.smackx.packet.VCard vCardd = new org.jivesoftware.smackx.packet.VCard();
					vCardd.setField("PHONENUMBER", dialog.getContentText()
							.toString());
					DataManager.getInstance(getApplicationContext()).setMemberInfo(watchroom, vCardd);
					CommonUtil.setCurrentPhoneNumber(mContext, dialog.getContentText().toString(), false);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
				startActivity(new Intent(mContext, BaseInfoActivity.class));
				if (!ActivateWayActivity.this.isFinishing()) {
					dialog.dismiss();
				}
				ActivateWayActivity.this.finish();
			}
		});
		dialog.setOnCancelButtonClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, BaseInfoActivity.class));
				if (!ActivateWayActivity.this.isFinishing()) {
					dialog.dismiss();
				}
				ActivateWayActivity.this.finish();
			}
		});
		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Makes the new watch current in the background. The signed-in client is added as admin member
	 * with order 0, the watch is set as current, its IMEI is saved as the observed one, watch info
	 * is synced, and the client joins the watch's multi-user chat, named by the IMEI.
	 * onPostExecute then broadcasts ACTION_WATCH_CHANGED on the main thread.
	 */
	class MoveToCurrentWatchTask extends AsyncTask<WatchInfoItem, Void, Void> {

		@Override
		protected Void doInBackground(WatchInfoItem... params) {
			if (params[0] != null) {
				FamilyMemberItem item = new FamilyMemberItem();
				item.setIsMemberAdmin(true);
				item.setMemberId(DataManager.getInstance(getApplicationContext()).getJid(
						CommonUtil.getCurrentClientAccount()));
				item.setMemberName(getString(R.string.familymember_list_relation));
				item.setMemberOrder(0);
				item.setMemberPhone(CommonUtil.getCurrentClientPhone());
				params[0].addFamilyMember(item);
			}

			WatchManager.getInstance().setCurrentWatch(params[0]);

			CommonUtil.setObserveWatchIMEI(mContext, params[0].getWatchImei());
			CommonUtil.syscCurrentWatchInfo(mContext);
			DataManager.getInstance(getApplicationContext()).joinMultiUserChat(params[0].getWatchImei(), 
					CommonUtil.getCurrentClientAccount());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Intent it = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED");
			sendBroadcast(it);
			super.onPostExecute(result);
		}

	}

	class MyActivateListener implements DataControlListener.ActivateNumberListener {
		
		@Override
		public void onStartActivateResponse(String status, String numbers) {

		}

		@Override
		public void onGetActivateNumber(int number) {

		}

		@Override
		public void onGetJoinRoomResponse(String statusnumber, String phonenumber) {
			// Status 1 means the watch accepted the join; any other numeric status closes progress
			// and shows failure.
			if (Integer.valueOf(statusnumber) == 1) {
				mPhoneNumber = phonenumber;
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_success);
				WatchInfoItem item = new WatchInfoItem();
				item.setWatchJid(DataManager.getInstance(getApplicationContext()).getJid(mWatchAccount));
				item.setWatchImei(mImei);
				item.setWatchName(getString(R.string.watchinfo_settings_nickname_pre));
				WatchManager.getInstance().addWatchAccount(item);
				// Runs on the thread pool executor, so it does not wait behind other AsyncTasks
				// queued on the default serial executor.
				new MoveToCurrentWatchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
				// A number is accepted only at exactly 11 characters, the same limit as the manual
				// entry dialog. For example, a 10-character value or null falls back to asking the
				// user.
				if (mPhoneNumber == null || mPhoneNumber.length() != 11) {
					if (mPhoneNumber != null) {
						LogWriter.d(TAG, "phone = " + mPhoneNumber);
					} else {
						LogWriter.d(TAG, "phone = " + "null");
					}
					// runOnUiThread makes sure the dialog is built on the main thread, whichever
					// thread delivers this callback.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							inputPhoneNumberDialog(mImei);
						}
					});
				} else {
					LogWriter.d(TAG, "phone = " + mPhoneNumber);
					
					try{
						org.jivesoftware.smackx.packet.VCard vCardd = new org.jivesoftware.smackx.packet.VCard();
						vCardd.setField("PHONENUMBER", mPhoneNumber);
						DataManager.getInstance(getApplicationContext()).setMemberInfo(mImei, vCardd);
						CommonUtil.setCurrentPhoneNumber(mContext, mPhoneNumber, false);
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}

					startActivity(new Intent(mContext, BaseInfoActivity.class));
					finish();
				}
			} else {
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_activate_fail);
			}
		}

		@Override
		public void onGetActivateCodeResponse(boolean response) {
			// Only routes the result to mHandler so that dialog changes happen on its thread: true
			// opens code entry, false reports failure.
			if (response) {
				mHandler.sendEmptyMessage(1);
			} else {
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	public void closeProgressDialog() {
		// Removing pending message 0 cancels the timeout queued by showProgressDialog. The dialog
		// is nulled after dismissal, so the next showProgressDialog creates a fresh one.
		mHandler.removeMessages(0);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// Four-digit activation code in the range 1000..9999
	private int getRandomNumber() {
		// nextInt(9000) yields 0..8999, and adding 1000 shifts it, so 0 becomes 1000 and 8999
		// becomes 9999. A new SecureRandom is created on each call.
		return new SecureRandom().nextInt(9000) + 1000;

	}
}
